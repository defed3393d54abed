/*
 * Carries one user group through a transport package. Dialog or metadata attributes set the group
 * path, the child flags and the behaviour options, getMetadata writes the same keys back, and
 * exportItem sets a zip entry prefix before delegating to the base class. On import, importObject
 * looks the group up by path. A new group whose top-level parent is missing may stop with an
 * interactive action list, and the group is kept in currentImportUserGroup so the next call
 * resumes with it. Otherwise a new group is inserted through saveUserGroup, while an existing one
 * is merged field by field and child by child in updateUserGroups.
 */
package de.elvotec.idea.bb.user.imex;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.UserGroupAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserGroupManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(
revision = "$Revision: 68725 $", 
name = "$Name: 16.0.0.687_201612052302 $")
public class UserGroupTransportItem extends AbstractTransportItem implements UserTransportItemConstants{
    
    private static final long serialVersionUID = -4848925280946406464L;
    
    /**
     * Shared by all instances; every warning from the database helpers below goes to this
     * transport-packages logger.
     */
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    public static final String TYPE_NAME = "usergroup";
    
    private String       userGroupName;
    
    private String       userGroupPath;
    
    private boolean      exportChilds;
    
    private boolean      doNotImportIfGroupExists;
    
    private boolean      importChilds;
    
    private String       groupImportBehaviour;
    
    private String       groupFieldsBehaviour;
    
    private String       groupAttributeBehaviour;
    
    private String       groupChildsBehaviour;

    /**
     * Holds the imported group between an interactive round and the following importObject call;
     * it is null at any other time.
     */
    private UserGroup currentImportUserGroup;
    
    /**
     * Starts unfinished; importObject marks the item finished only when it does not return the
     * interactive action list.
     */
    public UserGroupTransportItem() {
        setFinished(false);
        setResourceKey("lblUserGroup");
    }
    
    @Override
    public String getTypeName() {
       return TYPE_NAME;
    }
    
    /**
     * The type name is fixed by TYPE_NAME, so the value passed here is ignored.
     */
    public void setTypeName(String typeName) {
       //not set
    }

    public void setUserGroupName(final String groupPath) {
        // keep only the last segment of the group path
        if (groupPath != null) {
            final int idx = groupPath.lastIndexOf('.');
            if (idx > -1) {
                this.userGroupName = groupPath.substring(idx + 1);
            } else {
                this.userGroupName = groupPath;
            }
        }
    }
    
    public String getUserGroupName() {
        return this.userGroupName;
    }

    
    @Override
    public void fromDialogData(final Attribute dialogData) {
        super.fromDialogData(dialogData);
        // The full path is kept in userGroupPath, while setUserGroupName derives the short name
        // from it.
        userGroupPath = UserGroupTransportPackageHelper.getUserAttributeValue(dialogData, "usergroup");
        setUserGroupName(userGroupPath);
        // The flags go through isPositive, so the "true" strings written by getMetadata are read
        // back as set.
        exportChilds = BasicStringTool.isPositive(UserGroupTransportPackageHelper.getUserAttributeValue(dialogData, "export_childs_group"));
        doNotImportIfGroupExists = BasicStringTool.isPositive(UserGroupTransportPackageHelper.getUserAttributeValue(dialogData, "not_import_group_exists"));
        importChilds = BasicStringTool.isPositive(UserGroupTransportPackageHelper.getUserAttributeValue(dialogData, "import_childs_group"));

        // The four behaviour strings are stored as given and compared later by exact option names
        // such as "optOverwriteFields".
        groupImportBehaviour = UserGroupTransportPackageHelper.getUserAttributeValue(dialogData, "group_import_behaviour");
        groupFieldsBehaviour = UserGroupTransportPackageHelper.getUserAttributeValue(dialogData, "group_fields");
        groupAttributeBehaviour = UserGroupTransportPackageHelper.getUserAttributeValue(dialogData, "group_attributes");
        groupChildsBehaviour = UserGroupTransportPackageHelper.getUserAttributeValue(dialogData, "childs_group");
    }

    @Override
    public void setExternConfiguration() {
        // update interactive group import action
        if("optInteractiveGroupDialog".equals(groupImportBehaviour)) {
            groupImportBehaviour = "optCreateParentGroup";
        }
    }

    @Override
    public void fromMetadata(final Attribute metadataAttr) {
        // Reads the "dialogData" child that getMetadata writes, so both methods must use the same
        // child name.
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogDataAttr);
    }

    @Override
    public Attribute getMetadata() {
        // The keys written here must match those read in fromDialogData, or a metadata round trip
        // loses settings; booleans are written as "true" or "false".
        final Attribute result = super.getMetadata();
        final Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild(result, dialogDataAttr);
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("usergroup", userGroupPath));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("export_childs_group", Boolean.toString(exportChilds)));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("not_import_group_exists", Boolean.toString(doNotImportIfGroupExists)));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("import_childs_group", Boolean.toString(importChilds)));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("group_import_behaviour", groupImportBehaviour));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("group_fields", groupFieldsBehaviour));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("group_attributes", groupAttributeBehaviour));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("childs_group", groupChildsBehaviour));
        return result;
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new UserGroupTransportItemDialogHelper();
    }

    public boolean exportChildsGroup(){
        return exportChilds;
    }

    @Override
    public TransportItemImportResult importObject(final Session session, final Object importObject, final TransportItemContext context) {
        transport_packagesLogger.trace("UserGroupTransportItem: Import UserGroup object ");

        // A group kept from an interactive round takes precedence over the passed object, and
        // reading it clears the stored reference.
        UserGroup userGroupImp = getCurrentImportUserGroup((UserGroup) importObject);
        UserGroup userGroupDB = getUserGroupFromDB(userGroupImp.getPath());
        // Only the top-level segment is checked: for "a.b.c" this asks whether "a" exists, and a
        // path without a dot counts as having its parent.
        boolean parentGroupExists = parentGroupExists(userGroupImp);
        TransportItemImportResultImpl result = null;

        if (userGroupDB == null) {
            if (!parentGroupExists) {
                // update current import action
                updateInteractiveImportAction();
                if("optInteractiveGroupDialog".equals(groupImportBehaviour)) {
                    // Returns early with an action list offering three choices for this group
                    // path, leaves the item unfinished, and keeps userGroupImp so the next call
                    // imports that same group.
                    result = new TransportItemImportResultImpl();
                    currentImportUserGroup = userGroupImp;

                    // fill action list with non importable groups
                    ListComponentRowData.ListComponentCellData firstColumnData = new ListComponentRowData.ListComponentCellData(userGroupImp.getPath(), null, false);
                    List<ListComponentRowData.ListComponentCellData> secondColumnData = new ArrayList<>(3);
                    secondColumnData.add(new ListComponentRowData.ListComponentCellData("optCreateParentGroup", "trp-optCreateParentGroup", true));
                    secondColumnData.add(new ListComponentRowData.ListComponentCellData("optDoNotImportGroup", "trp-optDoNotImportGroup", true));
                    secondColumnData.add(new ListComponentRowData.ListComponentCellData("optDoNotCreateParentGroup", "trp-optDoNotCreateParentGroup", true));
                    ListComponentModel interactiveActions = UserGroupTransportPackageHelper.createImportActionList(null, new String[] {"trp-usergroup", "hdrAction" }, firstColumnData,
                        secondColumnData);
                    result.setInteractiveActions(interactiveActions);
                    return result;
                }
            }
            // For a new group the imported object itself is what gets inserted.
            userGroupDB = userGroupImp;

            // Without importChilds the children are dropped before the insert, so only this group
            // is written.
            if (!importChilds) {
                userGroupDB.childGroupsClear();
            }
            // parentGroupExists is passed as isFirstGroup. When the parent is missing,
            // optDoNotImportGroup skips the save and optDoNotCreateParentGroup clears the parent
            // link.
            saveUserGroup(session, userGroupDB, context, parentGroupExists, false);
        } else {
            // An existing group is merged; isFirstGroup is true, so the behaviour checks in
            // saveUserGroup never skip or unlink it.
            updateUserGroups(session, userGroupDB, userGroupImp, context, true);
        }
        // On this path result is still null, so the caller receives null for a completed import.
        ClusterCommunicationUtils.sendStandardActionNotification(new UserGroupAction());
        setFinished(true);
        return result;
    }

    private void updateInteractiveImportAction() {
        // A null answer keeps the current behaviour.
        String importAction = getInteractiveImportAction();
        if(importAction != null) {
            groupImportBehaviour = importAction;
        }
    }

    private UserGroup getCurrentImportUserGroup(UserGroup impGroup) {
        UserGroup group = impGroup;

        // The stored group is returned once and then cleared, so a later import uses its own
        // argument again.
        if(currentImportUserGroup != null) {
            group = currentImportUserGroup;
            currentImportUserGroup = null;
        }

        return group;
    }

    /**
     * Sets the zip entry prefix for this item if the context does not have one yet.
     */
    @Override
    public void exportItem(final Session session, final TransportItemContext context, final SingletonEnum strategyFactoryId) {
        // A prefix already in the context is reused. Otherwise one is built from the type name and
        // current item number and stored before the base export runs.
        String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");
        if (zipEntryPrefix == null) {
            zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(getTypeName(), context.getCurrentItemNumber());
            context.put("rde.trpackage.entryPrefix", zipEntryPrefix);
        }
        super.exportItem(session, context, strategyFactoryId);
    }

    public String getGroupPath() {
        return userGroupPath;
    }
    
    public void setGroupPath(final String groupPath) {
        this.userGroupPath = groupPath;

    }

    public boolean importChildsGroup() {
        return importChilds;
    }

    private UserGroup getUserGroupFromDB(final String groupPath) {
        
        UserGroup userGroupDB = null;
        final UserGroupManager userGroupManager = ManagerService.getUserGroupManager();
        // The lookup runs in its own transaction. A found group is passed through
        // defaultReplicate, and any exception is logged and yields null, which importObject treats
        // as a new group.
        try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
        	tha.beginIfFirst();
        	userGroupDB = userGroupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha, groupPath);
        	if (userGroupDB != null) {
        		userGroupDB = DBReplicationVisitor.defaultReplicate(userGroupDB);
        	}
        } catch (final Exception ex) {
            transport_packagesLogger.warn("Exception throw trying to get UserGroup from DB group path={}", ex, groupPath);
        }
        
        return userGroupDB;
    }

    private boolean checkUserGroupExists(final String groupPath) {
        boolean result = false;
        // A null path returns false without a query; getTopParentGroupName yields null for a path
        // starting with a dot.
        if (groupPath != null) {
            final UserGroupManager userGroupManager = ManagerService.getUserGroupManager();
        	try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
        		tha.beginIfFirst();
        		UserGroup userGroupDB = userGroupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha, groupPath);
        		if (userGroupDB != null) {
        			result = true;
        		}
            } catch (final Exception ex) {
                transport_packagesLogger.warn("Exception throw trying to check for exists UserGroup path ={}", ex, groupPath);
            }
        }
        return result;
    }

    /**
     * isFirstGroup is the parent-exists result from importObject, or true when called from
     * updateUserGroups.
     */
    private void saveUserGroup(final Session session,UserGroup userGroup, final TransportItemContext context, boolean isFirstGroup, boolean update) {

        // Skips the write entirely when the parent is missing.
        if ("optDoNotImportGroup".equals(groupImportBehaviour) && (isFirstGroup == false)) {
            return;
        }

        boolean linkGroup = true;
        if ("optDoNotCreateParentGroup".equals(groupImportBehaviour)) {
            if (isFirstGroup == false) {
                // The group is inserted without linking and with no parent.
                linkGroup = false;
                userGroup.setParent(null);
            }
        }

        final UserGroupManager userGroupManager = ManagerService.getUserGroupManager();
        try {
            String userGroupPath = userGroup.getPath();
            try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
                tha.beginIfFirst();
                // Cleanup is set to commit before the insert, so closing the handler commits the
                // insert.
                tha.commitOnCleanup();
                userGroupManager.insertUserGroup(DBIdent.RDEUSER, tha, userGroup, !update, linkGroup, false);
                // The report line is added only if insertUserGroup returns without an exception; a
                // failure is logged and the import goes on.
                final String reportLine = UserGroupTransportPackageHelper.getUserGroupInfoLine(userGroupPath);
                addToReport(session, reportLine, context);
            }
        } catch (final Exception ex) {
            transport_packagesLogger.warn("Exception throw trying to check for exists UserGroup={}", ex, this.userGroupPath);
        }
    }

    private boolean updateGroupFields(UserGroup userGroupDB, UserGroup userGroupImp) {
        boolean changed = false;
        // Only optOverwriteFields copies description and session multiplicity; any other value
        // leaves the stored group unchanged and returns false.
        if ("optOverwriteFields".equals(groupFieldsBehaviour)) {
            userGroupDB.setDescription(userGroupImp.getDescription());
            userGroupDB.setSessionMultiplicity(userGroupImp.getSessionMultiplicity());
            changed = true;
        }
        return changed;
    }

    /**
     * The incoming changed flag is returned unless an option sets it, so the result from
     * updateGroupFields carries through.
     */
    private boolean updateGroupAttributes(UserGroup userGroupDB, UserGroup userGroupImp, boolean changed) {
        if ("optOverwriteAttributes".equals(groupAttributeBehaviour)) {
            Attributes attrs = userGroupImp.getAttributes();
            BAO.UserGroup().setAttributes(userGroupDB, attrs);
            changed = true;
        } else if ("optAddAttributes".equals(groupAttributeBehaviour)) {
            // Adding needs an attribute set on the stored group, so an empty one is created first;
            // nothing is added when the import has no attributes.
            Attributes attrsDB = userGroupDB.getAttributes();
            if (attrsDB == null) {
                userGroupDB.setAttributes(BAO.Attributes().newAttributes());
                attrsDB = userGroupDB.getAttributes();
            }
            Attributes attrsIMP = userGroupImp.getAttributes();
            if (attrsIMP != null) {
                BAO.Attributes().addNewAttributes(attrsDB, attrsIMP);
                changed = true;
            }
        }
        return changed;
    }

    private void updateUserGroups(Session session, UserGroup userGroupDB, UserGroup userGroupImp, final TransportItemContext context, boolean isFirstGroup) {
        boolean changed = false;
        boolean update = true;
        // With doNotImportIfGroupExists set, the fields and attributes of an existing group are
        // left as they are.
        if (!doNotImportIfGroupExists) {
            changed = updateGroupFields(userGroupDB, userGroupImp);
            changed = updateGroupAttributes(userGroupDB, userGroupImp, changed);
        }

        // Import Childs groups
        if ((!userGroupImp.childGroupsIsEmpty()) && (!"optDoNotImportChilds".equals(groupChildsBehaviour) || doNotImportIfGroupExists)) {
            Iterator<UserGroup> iter = userGroupImp.childGroupsIterator();
            while (iter.hasNext()) {
                UserGroup childGroupImp = iter.next();
                UserGroup childGroupDB = getUserGroupFromDB(childGroupImp.getPath());
                if (childGroupDB == null) {
                    // A child missing from the database is attached only under
                    // optAddAndProccedRecursion; otherwise it is skipped.
                    if ("optAddAndProccedRecursion".equals(groupChildsBehaviour)) {
                        DBReplicationVisitor replVis = new DBReplicationVisitor();
                        replVis.setVisitGroupId(1); //same group id no copy group
                        UserGroup replToImport = replVis.replicate(childGroupImp);
                        BAO.UserGroup().addChildGroup(userGroupDB, replToImport);
                        changed = true;
                        // One new child switches the parent save from update to insert mode.
                        update = false; //new child groups need an insert, not an update
                    }
                } else {
                    // An existing child is merged against its own database record and saved on its
                    // own by the recursive call.
                    updateUserGroups(session, childGroupDB, childGroupImp, context, true);
                }
            }
        }
        // A group with nothing changed is not written, even when its children were.
        if (changed) {
            saveUserGroup(session, userGroupDB, context, isFirstGroup, update);
        }
    }

    private void addToReport(final Session session, final String reportLine, final TransportItemContext context) {
        final String processInfoKey = context.getProcessInfoKey();
        updateProcessInfoReport(session, processInfoKey, reportLine);
    }

    private boolean parentGroupExists(UserGroup userGroup) {
        boolean result = true;
        // check if parent exists
        if (userGroup.getPath().indexOf('.') > -1) {
            final String topParentGroup = getTopParentGroupName(userGroup.getPath());
            result = checkUserGroupExists(topParentGroup);
        }
        return result;
    }

    private String getTopParentGroupName(final String path) {
        String topPath = null;

        if (path != null) {
            // Example: "a.b.c" gives "a"; with no dot or a dot at position zero the result is
            // null.
            final int i = path.indexOf('.');
            if (i > 0) {
                topPath = path.substring(0, i);
            }
        }
        return topPath;
    }
    
    @Override
    public String toString() {
        return "UserGroupTransportItem{" + "userGroupName=" + userGroupName + ", userGroupPath=" + userGroupPath + '}';
    }

}
