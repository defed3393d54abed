/*
 * Transports one content group tree of a project. Export writes the dialog settings, the root
 * group path and the subgroup paths into a metadata attribute; import recreates the groups and
 * then their content in the target project. importObject can be called several times for one item.
 * It returns an interactive result when the user must choose how missing parent groups are handled
 * or must assign swap paths. The iterators, the waiting group and one-shot flags are kept in
 * fields so the next call resumes where the last one stopped. Settings come from fromDialogData or
 * fromMetadata before import; when import ends the item is marked finished and its context keys
 * are removed.
 */
package de.elvotec.xmaps.transport.itemimpl;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.group.ContentGroupController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.xmaps.db.SwapPathHelper;
import de.elvotec.xmaps.db.SwapPathMapping;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps the content group specific parameters and provides import and export of a content group
 */
@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentGroupTransportItem extends AbstractTransportItem {
    private static final long serialVersionUID = 2833028115820533741L;
    /**
     * Only written to when inserting a group throws; the group path is logged with the exception.
     */
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    public static final String TYPE_NAME = "contentgroup";

    /**
     * One of possible values of user attribute default importbehaviour
     */
    public static final String CREATE_PARENT_GROUPS = "createParentGroups";
    /**
     * One of possible values of user attribute default importbehaviour
     */
    public static final String DO_NOT_ASSIGN_PARENT_GROUP = "doNotAssignParentGroup";

    /**
     * One of possible values of user attribute storageLocation
     */
    public static final String LS_REPOSITORY = "lsRepository";

    /**
     * The prefix of a field (select-box) to set the swap path for an urn
     */
    public static final String SWAP_PATH_SELECT_BOX_PREFIX = "swapPathSelect";

    private String project;
    private String contentGroupId;
    private boolean notImportIfContentGroupExists;
    private String defaultImportBehaviour;
    private String storageLocation;

    private String contentGroupPath;

    /**
     * Group held back while the user answers a dialog. It is imported on the next importObject
     * call with the chosen action and then cleared.
     */
    private ContentGroup currentContentGroup;
    /**
     * Set from the import object on the first call and kept, so a resumed call continues with the
     * next group rather than starting over.
     */
    private Iterator<ContentGroup> contentGroupIter;
    private ZipArchiveContentTransportItemIterator contentIter;

    /**
     * One-shot flag: the parent handling of the root group is decided only on the first
     * importObject call.
     */
    private boolean handleParentsOfRootGroup = true;
    /**
     * Passed to the controller on insert. It is reset after the first successful insert, so only
     * the first inserted group can create missing parents.
     */
    private boolean createParentGroups = true;
    /**
     * One-shot flag for prepareSwapPathMapping. The constructor sets it so the mapping is prepared
     * on the first import call.
     */
    private boolean prepareSwapPathMapping;
    /**
     * When true, insertContentGroup strips the parent part of contentGroupPath from every imported
     * group path.
     */
    private boolean cutGroupPath = false;

    /**
     * Is used to hold the set of subgroups for the export of the tree
     */
    private SortedSet<String> groupPaths;

    /**
     * Set through setSwapPathMappings. When null, no swap type ID mapping is put into the context
     * and no swap path dialog is offered.
     */
    private List<SwapPathMapping> swapPathMappings;
    private boolean importRootGroupExists;

    public ContentGroupTransportItem() {
        super();
        setResourceKey("trp-contentgroup");
        prepareSwapPathMapping = true;
        importRootGroupExists = false;
    }


    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * Reads the user attributes under the same names that getMetadata writes into dialogData, so
     * exported settings read back unchanged.
     */
    @Override
    public void fromDialogData(Attribute dialogData) {
        super.fromDialogData(dialogData);
        project = TransportPackageHelper.getUserAttributeValue(dialogData, "project");
        contentGroupId = TransportPackageHelper.getUserAttributeValue(dialogData, "contentGroupName");
        defaultImportBehaviour = TransportPackageHelper.getUserAttributeValue(dialogData, "parentGroupImportBehaviour");
        notImportIfContentGroupExists = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(dialogData, "doNotImportIfContentGroupExists"));
        storageLocation = TransportPackageHelper.getUserAttributeValue(dialogData, "storageLocation");
    }

    /**
     * Replaces the interactive settings with fixed defaults
     */
    @Override
    public void setExternConfiguration() {
        if ("interactiveDialog".equals(defaultImportBehaviour)) {
            defaultImportBehaviour = ContentGroupTransportItem.CREATE_PARENT_GROUPS;
        }
        if ("interactiveDialog".equals(storageLocation)) {
            storageLocation = ContentGroupTransportItem.LS_REPOSITORY;
        }
    }

    /**
     * Restores the dialog settings first, then the root path and the subgroup list from the extra
     * data attribute.
     */
    @Override
    public void fromMetadata(Attribute metadataAttr) {
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogDataAttr);

        Attribute extAttr = getExtraDataAttribute(metadataAttr);
        contentGroupPath = TransportPackageHelper.getUserAttributeValue(extAttr, "contentGroupPath");
        Attribute contentGroupsAttr = BAO.Attribute().getChildByNameNoEx(extAttr, "contentGroups");
        // The contentGroups child is optional. Without it groupPaths keeps its previous value, and
        // getMetadata then writes no group list.
        if (contentGroupsAttr != null) {
            groupPaths = new TreeSet<String>();
            Iterator iter = BAO.Attribute().getChildIterator(contentGroupsAttr);
            while (iter.hasNext()) {
                Attribute currentAttr = (Attribute) iter.next();
                String path = currentAttr.getValue();
                // An entry with an empty value falls back to its attribute name. Entries written
                // by getMetadata carry the path as value and the index as name.
                if (path == null || path.length() == 0) {
                    path = currentAttr.getName();
                }
                groupPaths.add(path);
            }
        }
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new ContentGroupTransportItemDialogHelper();
    }

    //******************* Import **********************

    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {
        // Import runs in phases: project and skip checks, the one-time root decision, the one-time
        // swap mapping, then the waiting group, then every remaining group and finally every
        // content name. A non-null result pauses the import for user input; null with the item
        // unfinished means it was cancelled.
        TransportItemImportResult result = null;
        String processInfoKey = context.getProcessInfoKey();
        // If the target project database is missing, null is returned before any group is touched.
        if (!databaseExists(session, project, processInfoKey, "Project '" + project + "' for import contentgroup '" + contentGroupId + "' not exists")) {
            return result;
        }
        boolean doImportContentGroup = true;
        // With this option set, nothing is imported when the root group path already exists in the
        // target.
        if (notImportIfContentGroupExists) {
            doImportContentGroup = !importGroupExists(session);
        }
        // Under doNotImport, the whole tree is skipped when the parent of the root path is
        // missing.
        if (doImportContentGroup && "doNotImport".equals(defaultImportBehaviour)) {
            if (!parentGroupExists(session)) {
                doImportContentGroup = false;
            }
        }

        if (doImportContentGroup) {
            Iterator[] dataIterators;
            // On a resumed call importObject may be null, and the iterators stored earlier are
            // reused. Index 0 holds the content groups, index 1 the content iterator.
            if (importObject != null) {
                dataIterators = (Iterator[]) importObject;
                contentGroupIter = dataIterators[0];
                contentIter = (ZipArchiveContentTransportItemIterator) dataIterators[1];
            }
            // Does work only on the first call. A non-null result asks the user how to treat
            // missing parents, and the root group waits in currentContentGroup.
            result = createParentsOfRootGroup(session, context);
            if (result != null) {
                return result;
            }
            // Without a waiting root group the result is returned here; otherwise it is returned
            // once the waiting group's action is handled.
            result = prepareSwapPathMapping(session, context);
            if (result != null && currentContentGroup == null) {
                return result;
            }
            // The action for the waiting group. It is either the user's answer or the value set by
            // createParentsOfRootGroup when the parent already exists.
            String importAction = getInteractiveImportAction();
            // if the action is cancelled we proceed to the next item
            if (!"doNotImport".equals(importAction)) {
                // each import phase is cancellable by setting a cancel flag in the import details row
                if (!TransportPackageHelper.isImExCancelled(session, processInfoKey)) {
                    if (currentContentGroup != null) {
                        // The user's choice overrides the flags set earlier for the remaining
                        // inserts.
                        if (CREATE_PARENT_GROUPS.equals(importAction)) {
                            createParentGroups = true;
                            cutGroupPath = false;
                        } else if (DO_NOT_ASSIGN_PARENT_GROUP.equals(importAction)) {
                            createParentGroups = false;
                            cutGroupPath = true;
                            // For contentGroupPath "/a/b/c" the prefix "/a/b" is stored in the
                            // context.
                            String parentGroup = extractGroupPath(contentGroupPath);
                            context.put("rde.trpackage.contentGroupPrefix", parentGroup);
                        } else if ("actionOkExecuted".equals(importAction)) {
                            ContentTransportPackageImExHelper.assignSwapPaths(session, context, project, swapPathMappings);
                            importAction = "interactiveDialog";
                        } else if ("doNotImport".equals(defaultImportBehaviour)) {
                            if (parentGroupExists(session)) {
                                importAction = CREATE_PARENT_GROUPS;
                            }
                        }
                        if (result != null) {
                            // Interactive action requested => stop the import here, not touching the group iterator
                            return result;
                        }
                        // Clearing the waiting group and the action keeps the next call from
                        // importing the group again.
                        importContentGroup(session, currentContentGroup, context, importAction);
                        currentContentGroup = null;
                        setInteractiveImportAction(null);
                    } else if ("actionOkExecuted".equals(importAction)) {
                        ContentTransportPackageImExHelper.assignSwapPaths(session, context, project, swapPathMappings);
                        setInteractiveImportAction(null);
                    }
                    while (contentGroupIter.hasNext()) {
                        // each content group row is cancellable by setting a cancel flag in the import details row
                        if (TransportPackageHelper.isImExCancelled(session, processInfoKey)) {
                            return null;
                        }
                        ContentGroup contentGroup = contentGroupIter.next();
                        if (contentGroup == null) {
                            continue;
                        }
                        // Remaining groups use the configured behaviour, not the interactive
                        // action of the root group.
                        result = importContentGroup(session, contentGroup, context, defaultImportBehaviour);
                        if (result != null) {
                            // Interactive action requested => stop the import here, update the current ContentGroup
                            currentContentGroup = contentGroup;
                            return result;
                        }
                    }
                    // Content names are imported only after the group iterator is exhausted.
                    while (contentIter.hasNext()) {
                        // each content row is cancellable by setting a cancel flag in the import details row
                        if (TransportPackageHelper.isImExCancelled(session, processInfoKey)) {
                            return null;
                        }
                        String contentName = contentIter.next();
                        contentIter.importContent(contentName);
                    }
                }
            }
        }
        // Also reached when the import is skipped by the checks above; the result is then null.
        setFinished(true);
        cleanupContext(context);
        return result;
    }

    /**
     * Adds dialogData with the names fromDialogData reads. The extra data gets the root path
     * resolved from the database, plus the sorted subgroup paths. For groupPaths {"/a", "/a/b"}
     * the list gets child "0" with value "/a" and child "1" with value "/a/b".
     */
    @Override
    public Attribute getMetadata() {
        Attribute result = super.getMetadata();
        Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild(result, dialogDataAttr);
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("project", project));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("contentGroupName", contentGroupId));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("parentGroupImportBehaviour", defaultImportBehaviour));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("doNotImportIfContentGroupExists", Boolean.toString(notImportIfContentGroupExists)));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("storageLocation", storageLocation));
        Attribute extAttr = getExtraDataAttribute(result);
        String groupPath = getGroupPath();
        Attribute contentGroupPathAttr = BAO.Attribute().newAttribute("contentGroupPath", groupPath);
        BAO.Attribute().appendChild(extAttr, contentGroupPathAttr);
        if (groupPaths != null) {
            Attribute groupsAttr = BAO.Attribute().newAttribute("contentGroups");
            BAO.Attribute().appendChild(extAttr, groupsAttr);
            int i = 0;
            for (String path : groupPaths) {
                Attribute currentURNAttr = BAO.Attribute().newAttribute(Integer.toString(i++));
                currentURNAttr.setValue(path);
                BAO.Attribute().appendChild(groupsAttr, currentURNAttr);
            }
        }
        return result;
    }

    /**
     * Borrows a session from the maintenance pool for the read. The finally block returns it even
     * if the read throws. A stored group path "x/y" yields "/x/y".
     */
    private String getGroupPath() {
        MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
        IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
        ContentGroup group;
        try {
            ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent.getProject(project));
            group = groupController.readContentGroup(session, contentGroupId);
        } finally {
            sessionPoolHelper.returnIoletSession(session);
        }
        String result = "/" + group.getPath();
        return result;
    }

    /**
     * Updates the process info with the group line before any insert. interactiveDialog goes
     * through doInteractiveImport; createParentGroups, doNotAssignParentGroup and doNotImport
     * insert directly; any other value, null included, inserts nothing and returns null.
     */
    private TransportItemImportResult importContentGroup(Session session, de.elvotec.dbaccess.xmaps.content.group.ContentGroup group, TransportItemContext context, String importBehaviour) {
        TransportItemImportResult result = null;
        String processInfoKey = context.getProcessInfoKey();
        updateProcessInfoDetails(session, processInfoKey, ContentTransportPackageHelper.getContentGroupInfoLine(project, group.getPath()));
        if ("interactiveDialog".equals(importBehaviour)) {
            result = doInteractiveImport(session, group, context);
        } else if (CREATE_PARENT_GROUPS.equals(importBehaviour)
                || DO_NOT_ASSIGN_PARENT_GROUP.equals(importBehaviour)
                || "doNotImport".equals(importBehaviour)) {
            insertContentGroup(session, group, context);
        }
        return result;
    }

    /**
     * Cuts the parent groups from the path of the group being imported just before insert, if requested.
     */
    private void handleParentGroupsOnImport(de.elvotec.dbaccess.xmaps.content.group.ContentGroup group) {
        if (cutGroupPath) {
            cutGroupPath(group);
        }
    }

    /**
     * The path is cut and the swap type remapped on the original group before it is replicated, so
     * the inserted replica carries both changes. A failing insert is logged and reported as
     * FAILED, and the import goes on with the next group.
     */
    private void insertContentGroup(Session session, de.elvotec.dbaccess.xmaps.content.group.ContentGroup group, TransportItemContext context) {
        ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent.getProject(project));
        String reportLine = null;
        String groupPath = null;
        try {
            handleParentGroupsOnImport(group);
            handleSwapPaths(group, context);
            de.elvotec.dbaccess.xmaps.content.group.ContentGroup replGroup = DBReplicationVisitor.defaultReplicate(group);
            groupController.insertContentGroup(session, replGroup, true, createParentGroups);
            if (createParentGroups) {
                createParentGroups = false;
            }
            groupPath = group.getPath();
            reportLine = ContentTransportPackageHelper.getContentGroupInfoLine(project, groupPath);
            addToReport(session, reportLine, context, false);
        } catch (Exception e) {
            // If the failure happened before the report line was built, the line is built here;
            // groupPath may still be null.
            if (group != null) {
                groupPath = group.getPath();
            }
            if (reportLine == null) {
                reportLine = ContentTransportPackageHelper.getContentGroupInfoLine(project, groupPath);
            }
            transport_packagesLogger.info("Unexpected exception while inserting a content group, group={}", e, groupPath);
            addToReport(session, reportLine + " - FAILED", context, true);
        }
    }

    /**
     * If a swap path mapping is stored in the context, the swap type of the group is replaced
     * by the mapped swap type (if any mapping exists)
     *
     * @param group   - Currently processed ContentGroup
     * @param context - The Map containing swap types id's mapping
     */
    private void handleSwapPaths(de.elvotec.dbaccess.xmaps.content.group.ContentGroup group, TransportItemContext context) {
        // This map from source to target swap type IDs is put into the context by
        // prepareSwapPathMapping. It is absent when the item has no swap path mappings.
        Map<Integer, Integer> swapPathIDs = (Map<Integer, Integer>) context.get("rde.trpackage.swapPathIDMapping");
        if (swapPathIDs != null) {
            int currentSwapType = group.getSwapType();
            currentSwapType = SwapPathHelper.getRealSwapType(currentSwapType, swapPathIDs);
            group.setSwapType(currentSwapType);
        }
    }

    /**
     * Removes the parent groups of the imported root group from the group path
     */
    private void cutGroupPath(de.elvotec.dbaccess.xmaps.content.group.ContentGroup group) {
        // With contentGroupPath "/a/b/c", the parent part "/a/b" has length 4, and group path
        // "/a/b/c/d" becomes "/c/d". A top-level root such as "/c" gives lastIndex 0, so nothing
        // is cut. The group path must start with the parent part, since only its length is used.
        int lastIndex = contentGroupPath.lastIndexOf('/');
        if (lastIndex > 0) {
            String parentGroups = contentGroupPath.substring(0, lastIndex);
            String path = group.getPath();
            path = path.substring(parentGroups.length());
            BAO.ContentGroup().setPath(group, path);
        }
    }

    /**
     * "/a/b/c" gives "/a/b". A top-level path "/c" or a path without '/' gives null.
     */
    private String extractGroupPath(String fullPath) {
        String result = null;
        int lastIndex = fullPath.lastIndexOf('/');
        if (lastIndex > 0) {
            result = fullPath.substring(0, lastIndex);
        }
        return result;
    }

    /**
     * Decides once, before the first group is inserted, how missing parent groups of the imported root group are handled
     *
     * @return an interactive result if the user has to choose the behaviour, otherwise null
     */
    private TransportItemImportResult createParentsOfRootGroup(Session session, TransportItemContext context) {
        // The root group is built from contentGroupPath and held as the waiting group, so
        // importObject imports it through the waiting-group branch before the iterator groups. The
        // flag is cleared first, so this runs once per item.
        TransportItemImportResultImpl result = null;
        if (handleParentsOfRootGroup) {
            handleParentsOfRootGroup = false;
            ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent.getProject(project));
            ContentGroup contentGroup = BAO.ContentGroup().newContentGroupHierarchy(contentGroupPath);
            currentContentGroup = contentGroup;
            int index = contentGroupPath.lastIndexOf('/');
            // Anything but a top-level path such as "/c" can have parent groups, so the root's
            // existence is checked.
            if (index != 0) {
                importRootGroupExists = groupController.contentGroupExists(session, contentGroupPath);
                if (!importRootGroupExists) {
                    if ("interactiveDialog".equals(defaultImportBehaviour)) {
                        if (!parentGroupExists(session)) {
                            // The dialog shows the root path with three choices: create the
                            // parents, do not import, or do not assign a parent.
                            result = new TransportItemImportResultImpl();
                            ListComponentRowData.ListComponentCellData firstColumnData = new ListComponentRowData.ListComponentCellData(contentGroupPath, null, false);
                            final List<ListComponentRowData.ListComponentCellData> secondColumnData = new ArrayList<ListComponentRowData.ListComponentCellData>(3);
                            secondColumnData.add(new ListComponentRowData.ListComponentCellData(CREATE_PARENT_GROUPS, "trp-optCreateParentGroups", true));
                            secondColumnData.add(new ListComponentRowData.ListComponentCellData("doNotImport", "trp-optDoNotImport", true));
                            secondColumnData.add(new ListComponentRowData.ListComponentCellData(DO_NOT_ASSIGN_PARENT_GROUP, "trp-optDoNotAssignParentGroup", true));
                            ListComponentModel interactiveActions = ContentTransportPackageHelper.createImportActionList(null, new String[] {"trp-contentgroup", "hdrAction"}, firstColumnData, secondColumnData);
                            result.setInteractiveActions(interactiveActions);
                        } else {
                            //parent group exists: cut is not needed because the created group will be appended to the existing parent group
                            createParentGroups = false;
                            cutGroupPath = false;
                            // The parent exists, so no dialog is needed. The waiting group is
                            // marked for insertion under that parent without cutting its path.
                            setInteractiveImportAction("interactiveDialog");
                        }
                    } else if (CREATE_PARENT_GROUPS.equals(defaultImportBehaviour)) {
                        createParentGroups = true;
                        cutGroupPath = false;
                    } else if (DO_NOT_ASSIGN_PARENT_GROUP.equals(defaultImportBehaviour)) {
                        createParentGroups = false;
                        cutGroupPath = true;
                        String parentGroup = extractGroupPath(contentGroupPath);
                        context.put("rde.trpackage.contentGroupPrefix", parentGroup);
                    } else if ("doNotImport".equals(defaultImportBehaviour)) {
                        // Reached only when the parent exists, because importObject skips the
                        // whole tree under doNotImport otherwise.
                        createParentGroups = false;
                        cutGroupPath = false;
                    }
                } else {
                    // The root group already exists, so nothing is created. Dropping the waiting
                    // group keeps it from being inserted again; the subgroups still come from the
                    // iterator.
                    createParentGroups = false;
                    cutGroupPath = false;
                    currentContentGroup = null;
                }
            } else {
                // A top-level root group has no parents to check, so the insert may create the
                // hierarchy directly.
                createParentGroups = true;
                cutGroupPath = false;
            }
        }
        return result;
    }


    /**
     * Check if a parent group of the currently processed hierarchy exists in db and in this case it is appended to
     */
    private boolean parentGroupExists(Session session) {
        // "/a/b/c" checks whether "/a/b" exists. A top-level path "/c" counts as having a parent.
        // A path without '/' gives false.
        boolean result = false;
        int index = contentGroupPath.lastIndexOf('/');
        if (index > 0) {
            String parentGroupPath = contentGroupPath.substring(0, index);
            ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent.getProject(project));
            result = groupController.contentGroupExists(session, parentGroupPath);
        } else if (index == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Inserts the group
     *
     * @param session
     * @param group
     * @param context
     * @return always null, no dialog page is needed
     */
    private TransportItemImportResult doInteractiveImport(Session session, de.elvotec.dbaccess.xmaps.content.group.ContentGroup group, TransportItemContext context) {
        insertContentGroup(session, group, context);
        return null;
    }

    /**
     * Stores the swap path mapping in the context and checks whether the user has to assign the swap paths
     *
     * @param session
     * @return an interactive result if the swap paths must be assigned, otherwise null
     */
    private TransportItemImportResult prepareSwapPathMapping(Session session, TransportItemContext context) {
        // Runs once. The mapping is always put into the context when mappings are present,
        // whatever the storage setting. A pause for user assignment happens only under
        // interactiveDialog, which setExternConfiguration replaces with lsRepository.
        TransportItemImportResultImpl result = null;
        if (prepareSwapPathMapping) {
            prepareSwapPathMapping = false;
            if (swapPathMappings != null) {
                Map<Integer, Integer> swapPathIDs = SwapPathHelper.translateSwapMapping(swapPathMappings);
                context.put("rde.trpackage.swapPathIDMapping", swapPathIDs);
                // check whether the user has to assign the swap paths
                if ("interactiveDialog".equals(storageLocation)) {
                    if (ContentTransportPackageImExHelper.doInteractiveSwapPathMapping(session, project, swapPathMappings)) {
                        // it needs a pause to get the mapping
                        ListComponentModel interactiveActions = ContentTransportPackageImExHelper.createSwapPathAssignmentImportActions(session, project, swapPathMappings);
                        result = new TransportItemImportResultImpl();
                        result.setInteractiveActions(interactiveActions);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks the root path from the metadata in the target project, not the group ID.
     */
    private boolean importGroupExists(Session session) {
        ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent.getProject(project));
        boolean result = groupController.contentGroupExists(session, contentGroupPath);
        return result;
    }

    /**
     * Removes the keys this item put into the shared context, so later items using the same
     * context do not see them.
     */
    private void cleanupContext(TransportItemContext context) {
        context.remove("rde.trpackage.swapPathIDMapping");
        context.remove("rde.trpackage.contentGroupPrefix");
    }

    protected String getProject() {
        return project;
    }

    protected String getContentGroupName() {
        return contentGroupId;
    }

    protected String getContentGroupPath() {
        return contentGroupPath;
    }

    protected SortedSet<String> getGroupPaths() {
        return groupPaths;
    }

    protected void setGroupPaths(SortedSet<String> groupPaths) {
        this.groupPaths = groupPaths;
    }

    protected String getDefaultImportBehaviour() {
        return defaultImportBehaviour;
    }

    protected void setSwapPathMappings(List<SwapPathMapping> swapPathMappings) {
        this.swapPathMappings = swapPathMappings;
    }

    /**
     * For project "p", no group and info "x" the result is "ContentGroup project=p - x".
     */
    public String getReportLine(String project, String contentGroup, String info) {
        String result = "ContentGroup";
        if (project != null) {
            result += " project=" + project;
        }
        if (contentGroup != null) {
            result += " contentGroup=" + contentGroup;
        }
        if (info != null) {
            result += " - " + info;
        }
        return result;
    }

    @Override
    public String toString() {
        return "ContentGroupTransportItem{" +
                "project=" + project +
                ", contentGroupId=" + contentGroupId +
                '}';
    }

}
