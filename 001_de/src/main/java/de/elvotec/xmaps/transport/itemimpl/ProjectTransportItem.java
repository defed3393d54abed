/*
 * Represents one whole project inside a transport package: it captures the project's settings on
 * export and recreates the project and its content on import. Settings come from dialog data, with
 * repository and database parameters read from the live project, or from stored metadata that
 * getMetadata writes and fromMetadata reads back, so one of those two must run before
 * importObject. On import, forceProject first creates the target project, then swap path mappings
 * are loaded once, and then an ImportDump request carries the content across. If a user must
 * assign swap paths, importObject returns interactive actions and is called again; the
 * prepareSwapPathMapping flag, the kept tempProjectData and swapPathMappings carry state between
 * the two calls.
 */
package de.elvotec.xmaps.transport.itemimpl;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.staging.ImexReport;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.xmaps.db.SwapPathHelper;
import de.elvotec.xmaps.db.SwapPathMapping;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.PostImportProcess;
import de.elvotec.xmaps.transport.SocialMediaPostImportProcess;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.mutable.MutableLong;

/**
 * This TransportItem transports a complete RedDot project.
 */
@RevisionInfo(
    revision = "$Revision: 68321 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ProjectTransportItem extends AbstractTransportItem
{
    private static final long serialVersionUID = -4164994388019049336L;
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
    /**
     * Identifier returned by getTypeName for this kind of transport item.
     */
    public static final String TYPE_NAME       = "project";

    /**
     * Values accepted for contentStatus; getContentStatus maps all to 0, final to 1 and draft to
     * 2.
     */
    public static final String CONTENT_STATUS_ALL   = "contentStatusAll";
    public static final String CONTENT_STATUS_FINAL = "contentStatusFinal";
    public static final String CONTENT_STATUS_DRAFT = "contentStatusDraft";

    /**
     * Parameter name that marks the ImportDump request as running inside a transport package.
     */
    public static final String IS_PART_OF_TRANSPORT_PACKAGE = "isPartOfTransportPackage";

    /**
     * Built once in the constructor and handed out unchanged by getDialogHelper.
     */
    private final TransportItemDialogHelper dialogHelper;

    private String  projectId;
    private boolean exportProjectArchive;
    private String  contentStatus;
    private long    updatePeriodFrom;
    private long    updatePeriodTo;
    private String  selectedGroups;

    /**
     * The value "interactiveDialog" makes prepareSwapPathMapping offer user-driven swap path
     * assignment; setExternConfiguration turns it into "lsRepository" for runs without a user.
     */
    private String  storageLocation;

    /**
     * Forwarded as the projectElementsImportMode parameter of the ImportDump request.
     */
    private String importModeOfProjectObjects;

    /**
     * Repository and database settings of the exported project; forceProject sends each of them
     * only when it is non-null, except lsarchiveactive, which is always sent.
     */
    private String  lsrepository;
    private String  lsrepository_type;
    private String  lsdbinstance;
    private boolean lsarchiveactive;
    private String  lsarchiverepository;
    private String  lsarchiverepository_type;
    private String  lsdbarchiveinstance;
    private String  unique_names;

    /**
     * True until the first prepareSwapPathMapping call; clearing it makes the swap path list load
     * at most once per item, so the second importObject call after an interactive answer reuses
     * swapPathMappings instead of reloading and overwriting the user's choices.
     */
    boolean                                                                 prepareSwapPathMapping = true;
    /**
     * Filled by loadSwapPathMappings and never null after that; entries are changed in place when
     * destination IDs are assigned.
     */
    List<SwapPathMapping>                                                   swapPathMappings;
    /**
     * Kept from the first importObject call, so a later call that passes null still knows the
     * import directory.
     */
    private ProjectTransportItemZipArchiveStrategy.TempProjectData                          tempProjectData;
    /**
     * When set, a successful import adds a social media post-import process to the context.
     */
    private boolean                                                         prepareSocialMedia;

    public ProjectTransportItem()
    {
        super();
        // Key used to look up this item's localized texts.
        setResourceKey("trp-project");
        dialogHelper = new ProjectTransportItemDialogHelper();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void fromDialogData(Attribute dialogData)
    {
        // The base class reads its own part of the dialog data first.
        super.fromDialogData(dialogData);

        this.prepareSocialMedia = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(dialogData, "prepareSocialmedia"));

        projectId = TransportPackageHelper.getUserAttributeValue(dialogData, "project");
        exportProjectArchive = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(dialogData, "exportProjectArchive"));

        contentStatus = TransportPackageHelper.getUserAttributeValue(dialogData, "contentStatus");
        // A missing or empty status falls back to "all", so getContentStatus then yields 0.
        if ((contentStatus == null) || (contentStatus.length() == 0))
        {
            contentStatus = CONTENT_STATUS_ALL;
        }
        // One holder is reused for both bounds; each field is assigned only when the helper
        // reports a value, otherwise it keeps what it had (0 on a fresh instance).
        MutableLong tempLong = new MutableLong();
        if (TransportPackageHelper.getUserAttributeValueAsLong(dialogData, "updatePeriodFrom", tempLong))
        {
            updatePeriodFrom = tempLong.longValue();
        }
        if (TransportPackageHelper.getUserAttributeValueAsLong(dialogData, "updatePeriodTo", tempLong))
        {
            updatePeriodTo = tempLong.longValue();
        }
        selectedGroups = TransportPackageHelper.getUserAttributeValue(dialogData, "selectedGroups");

        storageLocation = TransportPackageHelper.getUserAttributeValue(dialogData, "storageLocation");

        this.importModeOfProjectObjects = TransportPackageHelper.getUserAttributeValue(dialogData, "importModeOfProjectObjects");

        // A pooled session is borrowed around the project lookups and must be returned in the
        // finally block below.
        MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
        IoletSession ioletSession = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);

        try
        {
            // When no project is found, the parameter fields keep their earlier values, but the
            // repository types below are still queried.
            Project project = ProjectPropertyUtils.getProject(projectId);

            if (project != null)
            {
                lsrepository = project.getParameterHandler().getParameter("lsrepository");
                lsdbinstance = project.getParameterHandler().getParameter("lsdbinstance");
                // The archive counts as active unless the parameter reads as negative.
                lsarchiveactive = !(StringUtils.isNegative(project.getParameterHandler().getParameter("lsarchiveactive")));
                lsarchiverepository = project.getParameterHandler().getParameter("lsarchiverepository");
                lsdbarchiveinstance = project.getParameterHandler().getParameter("lsdbarchiveinstance");
                unique_names = project.getParameterHandler().getParameter("unique_names");
            }

            // The boolean chooses between the project repository (false) and the archive
            // repository (true).
            lsrepository_type = ProjectPropertyUtils.getProjectRepositoryType(projectId, false);
            lsarchiverepository_type = ProjectPropertyUtils.getProjectRepositoryType(projectId, true);
        }
        finally
        {
            // Runs even when a lookup throws, so the borrowed session always goes back to the
            // pool.
            sessionPoolHelper.returnIoletSession(ioletSession);
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public void fromMetadata(Attribute metadataAttr)
    {
        // Restoring from metadata first replays the dialog data, which also re-reads the live
        // project, and then overwrites the repository fields with the values stored at export
        // time, so the exporting system's settings win whenever extra data is present.
        Attribute dialogData = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogData);

        Attribute extAttr = getExtraDataAttribute(metadataAttr);
        if (extAttr != null)
        {
            lsrepository = BAO.Attribute().getChildValueNoEx(extAttr, "lsrepository");
            lsdbinstance = BAO.Attribute().getChildValueNoEx(extAttr, "lsdbinstance");
            lsarchiveactive = !(StringUtils.isNegative(BAO.Attribute().getChildValueNoEx(extAttr, "lsarchiveactive")));
            lsarchiverepository = BAO.Attribute().getChildValueNoEx(extAttr, "lsarchiverepository");
            lsdbarchiveinstance = BAO.Attribute().getChildValueNoEx(extAttr, "lsdbarchiveinstance");
            unique_names = BAO.Attribute().getChildValueNoEx(extAttr, "unique_names");
            lsrepository_type = BAO.Attribute().getChildValueNoEx(extAttr, "lsrepository_type");
            lsarchiverepository_type = BAO.Attribute().getChildValueNoEx(extAttr, "lsarchiverepository_type");
        }
    }

    @Override
    public void setExternConfiguration()
    {
        // Only the interactive value is rewritten; any other storage location stays as configured.
        if ("interactiveDialog".equals(this.storageLocation))
        {
            this.storageLocation = "lsRepository";
        }
    }

    @Override
    public TransportItemDialogHelper getDialogHelper()
    {
        return dialogHelper;
    }

    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    @SuppressWarnings("boxing")
    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context)
    {
        // Stays null unless user interaction is needed; a non-null result tells the caller to ask
        // the user and call this method again.
        TransportItemImportResult result = null;
        if (importObject != null)
        {
            // Only a non-null import object replaces the stored data, so a repeat call with null
            // keeps the first call's directory.
            this.tempProjectData = (ProjectTransportItemZipArchiveStrategy.TempProjectData)importObject;
        }
        // The target project must exist before content is imported; a null message means creation
        // succeeded or only produced a uniqueness warning.
        String msg = forceProject(session, context);

        // For example, an import dir of /tmp/imp and project P1 give /tmp/imp/P1, and the swap
        // path entry below becomes /tmp/imp/P1/contentgroup/swappath.properties (with / as the
        // separator).
        String importDir = (tempProjectData.getImportDir() + BasicPFS.NEUTRAL_FILE_SEPARATOR + projectId);
        if (msg == null)
        {
            InputHandler inputHandler = context.getInputHandler();
            // The input handler is placed in the session under a fixed key before any import
            // request is sent.
            session.putValue("ximp_zip_input_handler", inputHandler);
            // the source directory is taken from the input handler, not from importObject
            String baseDir = inputHandler.getName();

            result = prepareSwapPathMapping(session, inputHandler.getFile(), context, importDir + BasicPFS.NEUTRAL_FILE_SEPARATOR
                                                                                   + "contentgroup" + BasicPFS.NEUTRAL_FILE_SEPARATOR
                                                                                   + "swappath.properties");
            // Returning early skips setFinished, so the item stays unfinished until it is called
            // again with the user's answer.
            if (result != null)
            {
                // interactive
                return result;
            }
            else
            {
                // On the repeat call, an accepted dialog copies the user's swap path choices into
                // swapPathMappings before the import runs.
                String importAction = getInteractiveImportAction();
                if ("actionOkExecuted".equals(importAction))
                {
                    // action has been selected, process action
                    assignSwapPaths(session, context);
                }
                // else none or undefined
            }

            // The import request gets the project ID, the source directory from the input handler
            // and the project's extracted directory.
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XIMP, "ImportDump", null);
            request.setParameter("prjid", projectId);
            request.setParameter("source", baseDir);
            request.setParameter("transport_path", importDir);

            // defaults according ImportDump DiaKey
            request.setParameter("finalOnly", Boolean.FALSE);
            request.setParameter("finalAsDraft", Boolean.FALSE);
            request.setParameter("projectSettings", Boolean.TRUE);
            request.setParameter("noArchive", Boolean.FALSE);
            request.setParameter("reports", Boolean.FALSE);
            // The mappings are sent with whatever destination IDs were assigned automatically or
            // by the user.
            request.setParameter("swapmapping", (Serializable)swapPathMappings);

            request.setParameter("projectElementsImportMode", "appendAndOverWriteItems");
            request.setParameter("doNotFlushReportToDatabase", "true");
            request.setParameter("projectElementsImportMode", importModeOfProjectObjects);
            request.setParameter(IS_PART_OF_TRANSPORT_PACKAGE, Boolean.TRUE);

            try
            {
                IoletResponse resp = session.handleRequest(request);
                ImexReport imexReport = (ImexReport)resp.getValue();
                // Only an import that reports errors copies its report into the process report.
                if (imexReport.getErrors() != 0)
                {
                    String processInfoKey = context.getProcessInfoKey();
                    ContentTransportPackageImExHelper.copyImexReportToReport(session, processInfoKey, imexReport, false);
                }
                if (this.prepareSocialMedia)
                {
                    // Expects the caller to have placed a modifiable collection under this key;
                    // the added process runs after the import.
                    Collection<PostImportProcess> postImportProcesses = (Collection)context.get("rde.trpackage.prepare.socialmedia");
                    postImportProcesses.add(new SocialMediaPostImportProcess());
                }
            }
            catch (Exception e)
            {
                // A failed content import is reported and logged but leaves msg null, so the item
                // is still marked finished below.
                String processInfoKey = context.getProcessInfoKey();

                updateProcessInfoReport(session, processInfoKey, "Project import - FAILED");

                logger.info("Unexpected exception while importing a project, project={}", e, projectId);
            }
        }

        if (msg == null)
        {

            // Reached whenever project creation succeeded, whether or not the content import
            // threw.
            setFinished(true);
        }
        else
        {
            // Project creation failed: the progress detail shows the localized message with
            // {project} replaced by the project ID, and null is returned.
            String processInfoKey = context.getProcessInfoKey();
            ProcessInfo processInfo = session.forceProcessKey(processInfoKey);

            CisResourceBundle rsrc = session.getResourceBundle();
            StringTool msgStr = new StringTool(rsrc.get("msgErrorCreateProject"));
            msgStr.replace("{project}", projectId);
            msg = msgStr.toString();
            processInfo.setProgressDetail(msg);
        }
        return result;
    }

    @Override
    public Attribute getMetadata()
    {
        // The dialogData child uses the same keys that fromDialogData reads, so fromMetadata
        // restores the item; the update period bounds are written as decimal strings.
        Attribute result = super.getMetadata();

        Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild(result, dialogDataAttr);

        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("project", projectId));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("exportProjectArchive", Boolean.toString(exportProjectArchive)));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentStatus", contentStatus));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("updatePeriodFrom", Long.toString(updatePeriodFrom)));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("updatePeriodTo", Long.toString(updatePeriodTo)));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("selectedGroups", selectedGroups));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("storageLocation", storageLocation));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("importModeOfProjectObjects", importModeOfProjectObjects));

        // Repository settings go into the extra data only when non-null, matching how forceProject
        // sends them; lsarchiveactive is always written.
        Attribute extraData = getExtraDataAttribute(result);
        if (lsrepository != null)
        {
            BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsrepository", lsrepository));
        }
        if (lsdbinstance != null)
        {
            BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsdbinstance", lsdbinstance));
        }
        BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsarchiveactive", Boolean.toString(lsarchiveactive)));
        if (lsarchiverepository != null)
        {
            BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsarchiverepository", lsarchiverepository));
        }
        if (lsdbarchiveinstance != null)
        {
            BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsdbarchiveinstance", lsdbarchiveinstance));
        }
        if (unique_names != null)
        {
            BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("unique_names", unique_names));
        }
        if (lsrepository_type != null)
        {
            BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsrepository_type", lsrepository_type));
        }
        if (lsarchiverepository_type != null)
        {
            BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("lsarchiverepository_type", lsarchiverepository_type));
        }
        return result;
    }

    /**
     * Returns interactive actions only when the user must assign swap paths; in every other case
     * it returns null and the import continues.
     */
    @SuppressWarnings("boxing")
    private TransportItemImportResult prepareSwapPathMapping(Session session, File importDir, TransportItemContext context, String entryPath)
    {
        TransportItemImportResultImpl result = null;

        if (prepareSwapPathMapping)
        {
            // Cleared before loading, so an empty or failed load is not retried either.
            prepareSwapPathMapping = false;

            // load swap path mapping entries for the project
            swapPathMappings = loadSwapPathMappings(session, importDir, entryPath);
            if (!swapPathMappings.isEmpty())
            {
                // map existing swap path IDs to import swap path IDs
                Map<Integer, Integer> swapPathIDs = SwapPathHelper.translateSwapMapping(swapPathMappings);
                context.put("rde.trpackage.swapPathIDMapping", swapPathIDs);

                // assign swap paths to the project
                if ("interactiveDialog".equals(this.storageLocation))
                {
                    // A true result means the user has to choose destinations, so the actions to
                    // show are wrapped in the result.
                    if (ContentTransportPackageImExHelper.doInteractiveSwapPathMapping(session, projectId, swapPathMappings))
                    {
                        ListComponentModel interactiveActions = ContentTransportPackageImExHelper.createSwapPathAssignmentImportActions(session, projectId, swapPathMappings);
                        result = new TransportItemImportResultImpl();
                        result.setInteractiveActions(interactiveActions);
                    }
                    else
                    {
                        // interactive, but swap paths exist at the target destination
                        // so continue without user assignment
                    }
                }
                else
                {
                    for (SwapPathMapping pathMapping : swapPathMappings)
                    {
                        // A destination of -1 is mapped automatically to the default swap path,
                        // which has index 0.
                        if (pathMapping.getDestID() == -1)
                        {
                            // auto mapping to default swap path, index is 0
                            pathMapping.setDestID(0);
                        }
                    }
                }
            }
            else
            {
                // empty swap path list or error
            }
        }
        else
        {
            // already done
        }

        return result;
    }

    /**
     * Asks the import service for the swap path list inside the package entry; any exception is
     * logged and treated like no result, so callers get an empty list and never null.
     */
    private List<SwapPathMapping> loadSwapPathMappings(Session session, File importDir, String entryPath)
    {
        // default
        List<SwapPathMapping> result = null;

        // load swap path mapping entries for the project
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XIMP, "GetSwaplist", null);
        request.setParameter("source", importDir.getAbsolutePath());
        request.setParameter("prjid", projectId);
        request.setParameter("zip-entryPath", entryPath);
        try
        {
            IoletResponse response = session.handleRequest(request);
            result = (List<SwapPathMapping>)response.getValue();
        }
        catch (Exception e)
        {
            logger.info("Unexpected exception while loading swap path mappings", e);
        }

        if (result == null)
        {
            result = Collections.emptyList();
        }

        return result;
    }

    private void assignSwapPaths(Session session, TransportItemContext context)
    {
        // After the helper runs, each pair in the ID map stored by prepareSwapPathMapping sets the
        // destination of the first mapping with that source ID; for example, the pair 5 to 12
        // gives the mapping with source 5 the destination 12.
        ContentTransportPackageImExHelper.assignSwapPaths(session, context, projectId, swapPathMappings);

        Map<Integer, Integer> swapPathIDs = (Map<Integer, Integer>)context.get("rde.trpackage.swapPathIDMapping");
        for (Map.Entry<Integer, Integer> entry : swapPathIDs.entrySet())
        {
            Integer sourceID = entry.getKey();

            // search entry in swap path mappings
            for (SwapPathMapping pathMapping : swapPathMappings)
            {
                if (pathMapping.getSourceID() == sourceID)
                {
                    Integer destID = entry.getValue();

                    // set dest ID
                    pathMapping.setDestID(destID);
                    break;
                }
                else
                {
                    // continue
                }
            }
        }
    }

    /**
     * Get the configured content status of this transport item,
     * mapped to RedDots' internal representation.
     * This method does the mapping.
     *
     * @return the RedDot's internal representation of the transport items
     *         project data status (default is 0 for all content)
     */
    protected int getContentStatus()
    {
        // Any status other than final or draft, including an unknown string, yields 0.
        int result = 0;
        if (CONTENT_STATUS_FINAL.equals(contentStatus))
        {
            result = 1;
        }
        else if (CONTENT_STATUS_DRAFT.equals(contentStatus))
        {
            result = 2;
        }
        return result;
    }

    /**
     * @return if the exportProjectArchive flag is set
     */
    protected boolean getExportProjectArchive()
    {
        return exportProjectArchive;
    }

    /**
     * @return the id of the selected project
     */
    protected String getProjectId()
    {
        return projectId;
    }

    /**
     * @return the configured groups
     */
    protected String getSelectedGroups()
    {
        return selectedGroups;
    }

    /**
     * @return the lower boundary of the update period
     */
    protected long getUpdatePeriodFrom()
    {
        return updatePeriodFrom;
    }

    /**
     * @return the upper boundary of the update period
     */
    protected long getUpdatePeriodTo()
    {
        return updatePeriodTo;
    }

    /**
     * @return a set of the contained groups
     */
    protected Set<String> getGroupsAsSet()
    {
        // Splits the stored groups at the multi-value separator; repeated names collapse, so
        // tokens a, b, a give {a, b}, and a null or empty value gives an empty set.
        Set<String> result = new HashSet<String>();
        if (!((selectedGroups == null) || (selectedGroups.length() == 0)))
        {
            StringTokenizer st = new StringTokenizer(selectedGroups, AttributeConstants.MULTIVALUE_SEPARATOR_TRIM);
            while (st.hasMoreTokens())
            {
                result.add(st.nextToken());
            }
        }
        return result;
    }

    /**
     * Creates or reuses the target project with the exported repository settings and returns an
     * error text, or null when the import may go on.
     */
    private String forceProject(Session session, TransportItemContext context)
    {
        String msg = null;
        // update the project attributes according the parameter of the export project

        updateProjectDBProp(context);

        String processInfoKey = context.getProcessInfoKey();

        // force project
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XPROJECT, "CreateImportProject", projectId);
        request.setParameter("cps.process.key", processInfoKey);
        if (lsrepository != null)
        {
            request.setParameter("lsrepository", lsrepository);
        }
        if (lsrepository_type != null)
        {
            request.setParameter("lsrepository_type", lsrepository_type);
        }
        if (lsdbinstance != null)
        {
            request.setParameter("lsdbinstance", lsdbinstance);
        }
        request.setParameter("lsarchiveactive", lsarchiveactive);
        if (lsarchiverepository != null)
        {
            request.setParameter("lsarchiverepository", lsarchiverepository);
        }
        if (lsarchiverepository_type != null)
        {
            request.setParameter("lsarchiverepository_type", lsarchiverepository_type);
        }
        if (lsdbarchiveinstance != null)
        {
            request.setParameter("lsdbarchiveinstance", lsdbarchiveinstance);
        }
        if (unique_names != null)
        {
            request.setParameter("unique_names", unique_names);
        }

        // Archive creation is requested only when the export included the project archive.
        if (exportProjectArchive)
        {
            request.setParameter("archive", "true");
        }

        try
        {
            IoletResponse resp = session.handleRequest(request);
            // A message response is not always an error: a uniqueness warning is only reported and
            // msg stays null, while any other message code aborts the import.
            if (IoletUtils.isMessage(resp))
            {
                Message message = (Message)resp.getValue();

                if ("WARNING_unique".equals(message.getCode()))
                {
                    updateProcessInfoReport(session, processInfoKey, message.getText());
                }
                else
                {
                    msg = message.getText();

                    updateProcessInfoReport(session, processInfoKey, "Project import - FAILED \n" + msg);
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions become a generic failure text that also names the project.
            msg = "Project import - FAILED project '" + projectId + "'";

            updateProcessInfoReport(session, processInfoKey, msg);

            logger.info("Unexpected exception while creating project, project={}", e, projectId);
        }
        return msg;
    }

    /**
     * Overrides from the package's project property map: archive activity is always taken from it,
     * the other values only when non-empty, and the repository types and unique_names are left as
     * they are.
     */
    private void updateProjectDBProp(TransportItemContext context)
    {
        ProjectDBProperties dbProp = getProjectDBProperties(context);
        if (dbProp != null)
        {
            this.lsrepository = updateParameter(lsrepository, dbProp.getPrjRepository());
            this.lsdbinstance = updateParameter(lsdbinstance, dbProp.getPrjInstance());
            this.lsarchiveactive = dbProp.isArchvActive();
            this.lsarchiverepository = updateParameter(lsarchiverepository, dbProp.getArchvRepository());
            this.lsdbarchiveinstance = updateParameter(lsdbarchiveinstance, dbProp.getArchvInstance());
        }
    }

    private ProjectDBProperties getProjectDBProperties(TransportItemContext context)
    {
        ProjectDBProperties dbProp = null;
        // Searches the map's values for one whose project name equals this project's ID; keys are
        // ignored, the first match wins, and null is returned when the map is absent or nothing
        // matches.
        @SuppressWarnings("unchecked")
        Map<String, ProjectDBProperties> projectMap = (Map<String, ProjectDBProperties>)context.get("rde.trpackage.mapProjectProp");
        if (projectMap != null)
        {
            for (Map.Entry<String, ProjectDBProperties> entry : projectMap.entrySet())
            {
                ProjectDBProperties projectDBProperties = entry.getValue();
                if (projectId.equals(projectDBProperties.getProjectName()))
                {
                    dbProp = projectDBProperties;
                    break;
                }
            }
        }
        return dbProp;
    }

    /**
     * Keeps the old value unless the new one is non-empty; for example ("repoA", "") gives "repoA"
     * and ("repoA", "repoB") gives "repoB".
     */
    private String updateParameter(String param, String value)
    {
        String result = param;
        if (!BasicStringTool.isEmptyString(value))
        {
            result = value;
        }
        return result;
    }

    @Override
    public String toString()
    {
        // Only the project ID and storage location appear in the text.
        return "ProjectTransportItem{" +
               "projectId=" + projectId +
               ", storageLocation=" + storageLocation +
               '}';
    }

}
