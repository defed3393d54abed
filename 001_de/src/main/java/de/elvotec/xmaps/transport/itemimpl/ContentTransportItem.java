package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.controller.project.content.group.ContentGroupController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.db.SwapPathHelper;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Transport item handling single content data
 */
@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentTransportItem extends AbstractTransportItem {

    private static final long serialVersionUID = 6891334208397415338L;
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /**
     * The type name.
     */
    public static final String TYPE_NAME = "content";

    /**
     * When this equals "filteredcontent", the dialog fields and the metadata block are skipped, so
     * project and contentName stay as set by other means.
     */
    protected String  typeControll = "";
    public static final String CREATE_GROUPS_ON_IMPORT = "createGroupsOnImport";

    // members to store contents for import
    private Iterator<StandardContent> contentIter;
    private StandardContent currentContent;

    protected String project;
    protected String contentName;
    protected String defaultImportBehaviour;
    /**
     * When true, contents that already exist in the target project are reported as not overwritten
     * and skipped.
     */
    protected boolean notImportIfContentExists;

    /**
     * Becomes true only once the iterator is drained; an interactive pause leaves it false so the
     * caller calls importObject again.
     */
    private boolean finished = false;

    public ContentTransportItem() {
        setResourceKey("lblContent");
    }

    /**
     * @see TransportItem#getTypeName()
     * @return always "content"
     */
    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * @see TransportItem#getDialogHelper()
     * @return ContentTransportItemDialogHelper instance of type content
     */
    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new ContentTransportItemDialogHelper();
    }

    /**
     * Set the data from UI into the object
     * @param itemAttr The configuration attribute of the ui.
     */
    @Override
    public void fromDialogData(Attribute itemAttr) {
        super.fromDialogData(itemAttr);

        if (!typeControll.equals("filteredcontent")) {
            project = TransportPackageHelper.getUserAttributeValue(itemAttr, "project");
            contentName = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentName");
            defaultImportBehaviour = TransportPackageHelper.getUserAttributeValue(itemAttr, "contentGroupImportBehaviour");
            notImportIfContentExists = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(itemAttr, "doNotImportIfContentExists"));
        }
    }

    @Override
    public void setExternConfiguration() {
        // A non-interactive run cannot answer a dialog, so the interactive setting is replaced
        // with creating missing groups.
        if ("interactiveDialog".equals(defaultImportBehaviour))
            defaultImportBehaviour = CREATE_GROUPS_ON_IMPORT;
    }

    /**
     * Returns the metadata attribute of this object and deserialize it.
     * @param metadataAttr the metadata
     */
    @Override
    public void fromMetadata(Attribute metadataAttr) {
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogDataAttr);
    }

    /**
     * Return the attributes and data of this object as metadata.
     * @return the metadata attribute
     */
    @Override
    public Attribute getMetadata() {
        Attribute result = super.getMetadata();

        if (!typeControll.equals("filteredcontent")) {
            //Append transportablecontent-specific metadata
            Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
            BAO.Attribute().appendChild(result, dialogDataAttr);
            BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentName", contentName));
            BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("project", project));
            BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentGroupImportBehaviour", defaultImportBehaviour));
            BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("doNotImportIfContentExists", Boolean.toString(notImportIfContentExists)));

            ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(project));
            try {
                // A null session is passed for these reads, which only look up URNs for the
                // metadata.
                StandardContent finalContent = contentController.readContent(null, contentName, ContentStatus.FINALONLY);
                StandardContent draftContent = contentController.readContent(null, contentName, ContentStatus.DRAFTONLY);
                String finalContentURN = getContentURN(finalContent);
                String draftContentURN = getContentURN(draftContent);
                // Each URN is added only when that status version exists, so a content without a
                // draft has no draftContentURN entry.
                Attribute extAttr = getExtraDataAttribute(result);
                if (finalContentURN != null) {
                    BAO.Attribute().appendChild(extAttr, BAO.Attribute().newAttribute("finalContentURN", finalContentURN));
                }
                if (draftContentURN != null) {
                    BAO.Attribute().appendChild(extAttr, BAO.Attribute().newAttribute("draftContentURN", draftContentURN));
                }
            } catch (Exception e) {
                // A lookup failure only drops the URNs; the base metadata and dialog data are
                // still returned.
                transport_packagesLogger.info("Exception while getting content to create transport item metadata, content={}:{}", e, new Object[]{project, contentName});
            }
        }
        return result;
    }

    /**
     * Imports the given contents one after another. If an interactive action is needed,
     * the current content is kept and imported on the next call.
     *
     * @see AbstractTransportItem#importObject(de.elvotec.idea.bb.base.Session, Object, TransportItemContext)
     * @param session the session
     * @param importObject A list of contents.
     * @param context the transport item context
     * @return the result for an interactive action, otherwise null
     */
    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {
        transport_packagesLogger.trace("ContentTransportItem: Import content objects ", new Object[0]);
        TransportItemImportResult result = null;
        // Test project Exists
        if (!databaseExists(session, project, context.getProcessInfoKey(), "Project '" + project + "' for import content '" + contentName + "' not exists")) {
            // A missing project returns null, and finished stays false.
            return result;
        }
        // A null argument means resumption: the iterator from the earlier call is kept, so the
        // first call must pass the list.
        if (importObject != null) {
            List<StandardContent> contents = (List<StandardContent>) importObject;
            // initialize the content iterator
            contentIter = contents.iterator();
        }
        if (currentContent != null) {
            // The content that was paused is imported with the user's chosen action instead of the
            // default behaviour.
            String importBehaviour = mapActionToImportBehaviour(getInteractiveImportAction());
            importContent(session, context, currentContent, importBehaviour);
            currentContent = null;
        }

        //While importObject has elements (this is a List<Content>)
        while (contentIter.hasNext()) {
            String processInfoKey = context.getProcessInfoKey();
            // Cancellation is checked before each content, so contents already imported stay
            // imported.
            if (TransportPackageHelper.isImExCancelled(session, processInfoKey)) {
                return null;
            }

            StandardContent content = contentIter.next();
            result = importContent(session, context, content, defaultImportBehaviour);
            if (result != null) {
                // The content is held so the next call imports it with the answered action; the
                // iterator has already moved past it.
                currentContent = content;
                return result;
            }
        }
        // Always true when reached, since the loop exits only when the iterator is empty.
        if (!contentIter.hasNext()) {
            finished = true;
        }
        return result;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void exportItem(Session session, TransportItemContext context, SingletonEnum strategyFactoryId) {
        boolean prefixCreated = false;
        // Nested exports reuse an outer prefix; only the call that created it removes it, so inner
        // items do not clear their parent's prefix.
        String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");
        if (zipEntryPrefix == null) {
            zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(getTypeName(), context.getCurrentItemNumber());
            context.put("rde.trpackage.entryPrefix", zipEntryPrefix);
            prefixCreated = true;
        }

        super.exportItem(session, context, strategyFactoryId);

        if (prefixCreated) {
            context.remove("rde.trpackage.entryPrefix");
        }
    }

    

    /**
     * Passes the action through unchanged; it works because the dialog option keys equal the
     * behaviour strings.
     */
    private String mapActionToImportBehaviour(String importAction) {
        // currently only needed for interactive import
        return importAction;
    }

    /**
     * Create this content at the current position of the iterator.
     * Considers whether the content should already exist.
     * @param session the session
     * @param context the transport item context of current import
     * @param content the content being imported
     * @param importBehaviour the content import behaviour
     * @return possibly null result
     */
    private TransportItemImportResult importContent(Session session, TransportItemContext context, StandardContent content, String importBehaviour) {
        TransportItemImportResult result = null;
        String processInfoKey = context.getProcessInfoKey();

        String detailsLine = ContentTransportPackageHelper.getContentInfoLine(project, BAO.StandardContent().getFullPath(content), content.getFinalStatus());
        // A null behaviour only updates the process details; no branch below matches it, so
        // nothing is imported.
        if (importBehaviour == null) {
            updateProcessInfoDetails(session, processInfoKey, detailsLine);
        }

        boolean doImportContent = true;
        if (notImportIfContentExists) {
            // do not import the content if it exists and this behaviour is configured
            doImportContent = !contentExists(session, content, context);
        }

        if (doImportContent) {
            if ("interactiveDialog".equals(importBehaviour)) {
                // get the result helping for interactive action
                result = doInteractiveImport(session, content, context);
            } else if (CREATE_GROUPS_ON_IMPORT.equals(importBehaviour)) {
                doCreateGroupsOnImport(session, content, context);
            } else if ("doNotImport".equals(importBehaviour)) {
                doImportInExistingGroupOnly(session, content, context);
            } else {
                // Unknown behaviours import nothing and only log. The logged value is the default,
                // not the argument passed in.
                transport_packagesLogger.debug("Unknown default content import behaviour importBehaviour={}", new Object[]{defaultImportBehaviour});
            }
        }
        return result;
    }

    private String getContentURN(StandardContent content) {
        return getObjectURN(content);
    }

    /**
     * Return a result to ask whether missing groups should be created or not
     * @param session the session
     * @param content the content
     * @param context the context
     * @return the import result
     */
    private TransportItemImportResult doInteractiveImport(Session session, StandardContent content, TransportItemContext context) {
        TransportItemImportResultImpl result = null;
        // e.g. project:content (Final)
        String contentInfo = project + ":" + contentName + " (" + (content.getFinalStatus() ? "Final" : "Draft") + ")";
        ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent.getProject(project));
        String contentGroupPath = getContentGroupPath(content);
        // if group not exists in current project, ask what to do
        if (contentGroupPath != null && !groupController.contentGroupExists(session, contentGroupPath)) {
            ListComponentRowData.ListComponentCellData firstColumnData = new ListComponentRowData.ListComponentCellData(contentInfo, null, false);
            List<ListComponentRowData.ListComponentCellData> secondColumnData = new ArrayList<>(5);
            // The cell keys must match the behaviour strings checked in importContent, because the
            // chosen key is passed back as importBehaviour.
            secondColumnData.add(new ListComponentRowData.ListComponentCellData(CREATE_GROUPS_ON_IMPORT, "trp-optCreateGroupsOnImport", true));
            secondColumnData.add(new ListComponentRowData.ListComponentCellData("doNotImport", "trp-optDoNotImport", true));

            ListComponentModel listModel = TransportPackageHelper.createImportActionList(null, new String[]{"lblContent", "hdrAction"}, firstColumnData, secondColumnData);
            result = new TransportItemImportResultImpl();
            result.setInteractiveActions(listModel);
        } else {
            doImportInExistingGroupOnly(session, content, context);
        }
        return result;
    }

    private void doImportInExistingGroupOnly(Session session, StandardContent content, TransportItemContext context) {
        // check whether group exists, else create report entry
        ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent.getProject(project));
        String contentGroupPath = getContentGroupPath(content);
        String parentGroupPath = (String) context.get("rde.trpackage.contentGroupPrefix");
        // A missing group is allowed when a parent group prefix is set, since the content then
        // goes in under a shortened path.
        if (contentGroupPath != null && !groupController.contentGroupExists(session, contentGroupPath) && parentGroupPath == null) {
            addToReport(session, content, context, "Cannot import content: '" + contentName + "' because content group: '" + contentGroupPath + "' not exists", true);
            transport_packagesLogger.trace("Cannot import content because content group not exists content={}, group={}", new Object[]{contentName, contentGroupPath});
        } else {
            ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(project));
            // The swap type is remapped on the source object before replication so the copy
            // carries the target project's swap type.
            handleSwapPaths(content, context);

            StandardContent replContent = DBReplicationVisitor.defaultReplicate(content);
            // Remove the parent contentgroup path from content
            if (parentGroupPath != null && !ProjectPropertyUtils.getProjectUniquess(project)) {
                String newFullPath = BAO.StandardContent().getFullPath(content).substring(parentGroupPath.length());
                contentController.insertContent(session, replContent, newFullPath, true, false);
                addToReport(session, content, context, null, false);
            } else {
                contentController.insertContent(session, replContent, true, false);
                addToReport(session, content, context, null, false);
            }
        }
    }

    private void doCreateGroupsOnImport(Session session, StandardContent content, TransportItemContext context) {
        ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(project));
        handleSwapPaths(content, context);

        StandardContent replContent = DBReplicationVisitor.defaultReplicate(content);
        // The last flag differs from doImportInExistingGroupOnly, which passes false; here it is
        // true so missing groups are created.
        contentController.insertContent(session, replContent, true, true);
        addToReport(session, content, context, null, false);
    }

    /**
     * Return whether the content which is being imported already exits or not.
     * @param session the lws session
     * @param content the imported content
     * @return true / false
     */
    private boolean contentExists(Session session, StandardContent content) {
        String contentPath = BAO.StandardContent().getFullPath(content);
        ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(project));
        // FINALPRIORITY is used, so either a final or a draft version at that path counts as
        // existing.
        return contentController.contentExists(session, contentPath, ContentStatus.FINALPRIORITY);
    }

    /**
     * Same as {@link #contentExists(de.elvotec.idea.bb.base.Session, StandardContent)} but also reports an existing content.
     * @param session the session
     * @param content the imported content
     * @param context the transport item context
     * @return true / false
     */
    private boolean contentExists(Session session, StandardContent content, TransportItemContext context) {
        boolean result = contentExists(session, content);
        if (result) {
            // report that the existing content is not overwritten
            String reportLine = ContentTransportPackageHelper.getContentInfoLine(project, BAO.StandardContent().getFullPath(content), content.getFinalStatus());
            reportLine += " - not overwritten";
            String processInfoKey = context.getProcessInfoKey();
            updateProcessInfoReport(session, processInfoKey, reportLine);
        }
        return result;
    }

    /**
     * Handling different swap paths if given
     * @param content the content
     * @param context the transport item context
     */
    private void handleSwapPaths(StandardContent content, TransportItemContext context) {
        Map<Integer, Integer> swapPathIDs = (Map<Integer, Integer>) context.get("rde.trpackage.swapPathIDMapping");
        // Without a mapping in the context, the swap type is kept unchanged.
        if (swapPathIDs != null) {
            int currentSwapType = content.getSwapType();
            currentSwapType = SwapPathHelper.getRealSwapType(currentSwapType, swapPathIDs);
            content.setSwapType(currentSwapType);
        }
    }

    /**
     * Add the current state of the import into the process report for UI.
     * @param session the session
     * @param content current content
     * @param context the import context
     * @param msg error message if needed
     * @param isError boolean if error detected
     */
    private void addToReport(Session session, StandardContent content, TransportItemContext context, String msg, boolean isError) {
        String reportLine;
        // With a content, the report line describes the content and msg is ignored, even for
        // errors; msg is used only when content is null.
        if (content != null) {
            reportLine = ContentTransportPackageHelper.getContentInfoLine(project, BAO.StandardContent().getFullPath(content), content.getFinalStatus());
        } else {
            reportLine = msg;
        }
        String processInfoKey = context.getProcessInfoKey();
        if (isError) {
            updateProcessInfoError(session, processInfoKey, reportLine, false);
        } else {
            updateProcessInfoReport(session, processInfoKey, reportLine);
        }
    }

    /**
     * @param content the content
     * @return the content group path
     */
    private String getContentGroupPath(StandardContent content) {
        // Null for contents without a group; callers treat that as nothing to check.
        String result = null;
        ContentGroup contentGroup = content.getContentGroup();
        if (contentGroup != null) {
            result = contentGroup.getPath();
        }
        return result;
    }

   
    /**
     * Creates a line which can be used to report about this object.
     * @param project the project
     * @param content the content
     * @param info the additional info
     * @return the output line
     */
    public String getReportLine(String project, String content, String info) {
        // Each part is added only when non-null, for example "Content project=p content=c - info".
        String result = "Content";
        if (project != null) {
            result += " project=" + project;
        }
        if (content != null) {
            result += " content=" + content;
        }
        if (info != null) {
            result += " - " + info;
        }
        return result;
    }

    /**
     * @return the content name
     */
    public String getContentName() {
        return contentName;
    }

    /**
     * @param contentName Set the content name
     */
    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    /**
     * @return the project
     */
    public String getProject() {
        return project;
    }

    /**
     * @param project Set the project name
     */
    public void setProject(String project) {
        this.project = project;
    }

    public void setDefaultImportBehaviour(String defaultImportBehaviour) {
        this.defaultImportBehaviour = defaultImportBehaviour;
    }

    /**
     * @return the data of this object.
     */
    @Override
    public String toString() {
        return "ContentTransportItem{" +
                "typeControll=" + typeControll +
                ", project=" + project +
                ", contentName=" + contentName +
                '}';
    }
}
