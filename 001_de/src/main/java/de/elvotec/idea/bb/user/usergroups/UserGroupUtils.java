/*
 * Static helpers for user groups: clearing the weblet session state behind the group table and
 * rendering that table, deleting groups with their memberships and child links, building group
 * chains from dot-separated paths, and merging an LDAP user's groups into the repository. Deletion
 * runs in an RDEUSER transaction: lock the group, note anonymous-user membership, remove members,
 * detach children, detach from the parent, delete, commit, then notify the cluster. LDAP
 * consolidation makes two passes over group paths that share one transaction, one map of created
 * groups and one result set, and replaces the user's memberships at the end. Progress and errors
 * go to an optional ProcessInfo through setToProcessInfo.
 */
package de.elvotec.idea.bb.user.usergroups;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.UserGroupAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserGroupManager;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.utils.UserManagerUtils;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.nds.NdsConnector;
import de.elvotec.idea.nds.NdsProcessingContextImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DelimitingStringTokenizer;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections.IteratorUtils;

@RevisionInfo(revision = "$Revision: 68726 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserGroupUtils {
    /**
     * Used for group deletion, membership checks and LDAP consolidation logging.
     */
    private static final Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);
    /**
     * Used only for traces about creating repository groups from LDAP values.
     */
    private static final Logger directory_servicesLogger = LoggerFactory.getLogger(LoggerConstants.DIRECTORY_SERVICES);

    /**
     * Private constructor, so the class is never instantiated; every member is static.
     */
    private UserGroupUtils() {
    }

    /**
     * Deletes session values that are necessary for displaying the user group table
     *
     * @param session
     */
    public static void deleteSessionValue(WebletSession session) {
        // createUserGroupTable reads the cached GroupStructure from this key, so removing it makes
        // the next table build call GroupTree.getStructure again.
        session.removeValue("session.usergroup.structure");
        session.removeValue("session.usergroup.anchor");
        session.removeValue("session.group.weblet.size");
        // This flag makes createUserGroupTable open all groups; clearing it stops later table
        // builds from forcing the tree open.
        session.removeValue("event.called_from_EventWeblet");
    }

    /**
     * Reuses the GroupStructure cached in the session when possible and passes it to
     * GroupTree.showStructureTable. The final argument is true only for the alias "xwcconstraint";
     * the other arguments are passed through unchanged.
     */
    public static void createUserGroupTable(String alias, WebletSession session, DSWebletRequest req, WebForm form, WebFormTable table) throws Exception {
        CisResourceBundle rsrc = session.getResourceBundle();
        String pathFilter = req.getParameter("usergroupPathFilter");
        GroupStructure groupStructure = (GroupStructure) session.getValue("session.usergroup.structure");
        // A cached structure that holds a virtual group is discarded, so a fresh structure is
        // built below instead of reusing it.
        if (groupStructure != null && groupStructure.haveVirtualGroup()) {
            groupStructure = null;
        }

        // try to get group structure
        if (groupStructure == null) {
            // pathFilter comes from the usergroupPathFilter request parameter and may be null when
            // the parameter is absent.
            groupStructure = GroupTree.getStructure(session, false, pathFilter);
        }

        String calledFromEventWeblet = (String) session.getValue("event.called_from_EventWeblet");
        // When the event flag is positive, every group is set open and the tree is switched
        // through setTreeOffOn before rendering.
        if (groupStructure != null && BasicStringTool.isPositive(calledFromEventWeblet)) {
            groupStructure.setAllGroupsOpen(true);
            GroupTree.setTreeOffOn(groupStructure, true, false);
        }

        // getStructure may return null; in that case no table rows are written.
        if (groupStructure != null) {
            GroupTree.showStructureTable(session, req, form, table, groupStructure, rsrc, 3, "xwcconstraint".equals(alias));
        }
    }


    /**
     * Delete a set of group from it's GUID.
     *
     * @param session     iolet session
     * @param processInfo process info
     * @param groupSet    guid set
     * @return true if it was stopped
     * @throws Exception exception
     */
    public static boolean deleteUserGroupSet(IoletSession session, ProcessInfo processInfo, Set<String> groupSet) throws Exception {
        // Returns true when the user asked to stop or when the sorted list is empty, and false
        // once every group has been processed. Errors from deleteUserGroup do not end the loop;
        // that method already reports them to processInfo.
        boolean processStop = false;
        CisResourceBundle rsrc = session.getResourceBundle();
        if (processInfo != null) {
            processInfo.setProgressHeader(rsrc.get("hflDeleteUserGroups"));
        }

        // Groups are deleted in the order that getSortedGroupGuid returns, which sorts by group
        // path.
        List<String> groupList = getSortedGroupGuid(groupSet);
        if (!groupList.isEmpty()) {
            for (String groupGuid : groupList) {
                // The stop request is checked before each group, so a deletion already under way
                // always completes. The abort text is only appended to the report; counters are
                // unchanged because details and status are null.
                if (processInfo != null && processInfo.getShallStop()) {
                    setToProcessInfo(processInfo, null, null, rsrc.get("strMsgProcessAborted") + "\n");
                    processStop = true;
                    break;
                }

                //We delete the group
                deleteUserGroup(session, processInfo, groupGuid);
            }

        }
        else {
            // An empty input set is reported as a stopped run.
            processStop = true;
        }

        return processStop;
    }

    /**
     * Delete a group from it's GUID if it was possible.
     *
     * @param session       iolet session
     * @param procInfo      process info
     * @param userGroupGuid guid
     * @return null if it was deleted, an error message otherwise
     */
    public static Message deleteUserGroup(IoletSession session, ProcessInfo procInfo, String userGroupGuid) {
        // Returns null when the group was deleted or not found, otherwise the first error message.
        // Each failure path also adds a "<path> text" line to the report and bumps the error
        // counter through setToProcessInfo.
        Message message = null;
        CisResourceBundle rsrc = session.getResourceBundle();

        userLogger.trace("doRemoveUserGroup Group GUID = {}", userGroupGuid);
        final UserGroupManager userGroupManager = ManagerService.getUserGroupManager();
        final UserManager userManager = ManagerService.getUserManager();

        boolean anonymousTrigger = false;  // send trigger at the end
        // Every step shares this transaction. Early returns exit before commitOnCleanup is called,
        // so a commit is requested only when all steps succeeded.
        try (final TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
            tha.beginIfFirst();

            final UserGroup userGroup = userGroupManager.selectUserGroupByGuid(DBIdent.RDEUSER, tha, userGroupGuid);
            // For an unknown GUID nothing is deleted, but the code still reaches the cluster
            // notification below and returns null.
            if (userGroup != null) {
                //Set the text for the progress line
                String groupPath = userGroup.getPath();

                // Lock the group
                try {
                    // If the lock fails, UGI0003W is returned as a locked message before any
                    // change is made.
                    TransactionHandlerUtils.lock(tha, userGroup);
                } catch (Exception ex) {
                    message = TransactionHandlerUtils.getLockedMessage(userGroup, "UGI0003W", session);
                    setToProcessInfo(procInfo, null, rsrc.get("hflprogressProblemDelUserGroup"), "<" + groupPath + "> " + message.getText() + "\n");
                    userLogger.trace("doRemoveUserGroup", ex);
                    return message;
                }

                // If anonymous user is member of this group or a subgroup.
                // Finally trigger to update cache
                try {
                    // Computed before the members are removed, because it inspects the anonymous
                    // user's current memberships in this group and its subgroups. The trigger
                    // itself is sent only after the transaction block ends.
                    anonymousTrigger = UserGroupUtils.isAnonymousUserMemberOf(userGroup, userManager, tha);

                    // Remove AUserGroup members
                    message = UserManagerUtils.removeUsersFromGroup(DBIdent.RDEUSER, tha, userGroup, session, procInfo);
                    // Any message from removeUsersFromGroup is replaced with the generic UGI0002F
                    // text, and the same message is used when that call throws.
                    if (message != null) {
                        message = new Message(0, 0, "UGI0002F", rsrc.get("UGI0002F"));
                        setToProcessInfo(procInfo, null, rsrc.get("hflprogressProblemDelUserGroup"), "<" + groupPath + "> " + message.getText() + "\n");
                        return message;
                    }
                } catch (Exception removeException) {
                    userLogger.trace("doRemoveUserGroup - removeUsersFromGroup", removeException);
                    message = new Message(0, 0, "UGI0002F", rsrc.get("UGI0002F"));
                    setToProcessInfo(procInfo, null, rsrc.get("hflprogressProblemDelUserGroup"), "<" + groupPath + "> " + message.getText() + "\n");
                    return message;
                }

                @SuppressWarnings("unchecked")
                Iterator<UserGroup> childIter = BAO.UserGroup().childGroupIterator(userGroup);
                // The children are copied into a list first, so detaching them inside the loop
                // does not change the sequence being iterated.
                childIter = IteratorUtils.toList(childIter).iterator();
                //Iteration over the whole list
                while (childIter.hasNext()) {
                    //Detach each child group from this group
                    final UserGroup child = childIter.next();
                    // Each child becomes detached through removeChildFromGroup, which also
                    // rewrites user relations from the child's old paths to its new ones. The
                    // first failure ends the deletion.
                    message = removeChildFromGroup(DBIdent.RDEUSER, tha, userGroup, child, userGroupManager, session);

                    //If message is not null something went wrong
                    if (message != null) {
                        setToProcessInfo(procInfo, null, rsrc.get("hflprogressProblemDelUserGroup"), "<" + groupPath + "> " + message.getText() + "\n");
                        userLogger.trace("doRemoveUserGroup - removeChildFromGroup {}", message.getText());
                        return message;
                    }
                }
                //Check if the current group has a parent group
                if (userGroup.getParent() != null) {
                    message = removeParentFromGroup(DBIdent.RDEUSER, tha, userGroup, userGroupManager, session, false);
                }
                //If removeParentFromGroup fails, process stops
                if (message != null) {
                    setToProcessInfo(procInfo, null, rsrc.get("hflprogressProblemDelUserGroup"), "<" + groupPath + "> " + message.getText() + "\n");
                    userLogger.trace("doRemoveUserGroup - removeParentFromGroup {}", message.getText());
                    return message;
                }

                // Delete the group
                try {
                    // A DatabaseException is reported and rethrown rather than returned. The
                    // method declares no throws clause, so it is unchecked, and the caller sees it
                    // with no cluster notification sent.
                    userGroupManager.deleteUserGroup(DBIdent.RDEUSER, tha, userGroup, false);
                } catch (DatabaseException de) {
                    setToProcessInfo(procInfo, null, rsrc.get("hflprogressProblemDelUserGroup"), "<" + groupPath + "> " + "UserGroupManager.removeUserGroupByName has thrown" + "\n");
                    userLogger.info("UserGroupManager.removeUserGroupByName has thrown", de);
                    throw de;
                }

                // Commit once
                tha.commitOnCleanup();
                // The success line is written both as the progress detail, which increments the
                // counter, and in the report.
                userLogger.info("UserGroup removed {}", userGroupGuid);
                setToProcessInfo(procInfo, rsrc.get("hflprogressDelUserGroup"), null, "<" + groupPath + "> " + rsrc.get("hflprogressDelUserGroup") + "\n");
            }
        }


        // Reached after a successful deletion or a missing group; every early return skips this
        // notification.
        ClusterCommunicationUtils.sendStandardActionNotification(new UserGroupAction());

        // Sent after the transaction is closed, so the anonymous user is refreshed from the state
        // after the deletion.
        if (anonymousTrigger) {
            anonymousUserChangedTrigger(session);
        }
        return message;
    }




    /**
     * Does nothing when processInfo is null. A non-null details value increments the counter and
     * becomes the progress detail, prefixed by the value incrCounter returns. A non-null status
     * increments the error count the same way. report is appended as given.
     */
    private static void setToProcessInfo(ProcessInfo processInfo, String details, String status, String report) {
        if (processInfo != null) {
            if (details != null) {
                processInfo.setProgressDetail(processInfo.incrCounter() + " " + details);
            }
            if (status != null) {
                processInfo.setProgressStatusLine(processInfo.incrErrors() + " " + status);
            }
            if (report != null) {
                processInfo.addToReport(report);
            }

        }
    }

    /*
     * Is anonymous user member in the group itself or in any sub group
     */
    public static boolean isAnonymousUserMemberOf(UserGroup group, UserManager userManager, TransactionHandler tha) {
        // Looks up the user with login "anonymous", loads its groups, and checks direct membership
        // first. Otherwise it compares every descendant path of the group with the paths of the
        // user's groups. Returns false when that user does not exist.
        boolean ret = false;

        String groupPath = group.getPath();

        // user anonymous
        User anon = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, "anonymous");
        if (anon == null) {
            userLogger.fatal("Anonymous User not found in Database ");
            return false;
        }
        // Loads the user's group memberships so that isInGroup and groupsIterator below see them.
        userManager.resolveUserGroupsOnRead(DBIdent.RDEUSER, tha, anon);

        if (anon.isInGroup(group)) {
            ret = true;

        } else {
            // All subgroups to the group
            String[] paths = getAllChildPaths(group);

            if (anon.groupsIsEmpty()) {
                ret = false;
            } else {

                // The outer loop stops as soon as ret is true, and the inner break leaves at the
                // first matching path. A match on paths[i] therefore ends the whole search.
                for (int i = 0; i < paths.length && !ret; i++) {
                    for (final Iterator<UserGroup> it = anon.groupsIterator(); it.hasNext();) {
                        UserGroup parentGroup = it.next();
                        String path = parentGroup.getPath();
                        if (path.equals(paths[i])) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Locks the child, records its path and all descendant paths, then detaches it with the
     * top-level name check. On success, user relations are rewritten from each old path to the
     * matching new path. Returns null on success, the message from removeParentFromGroup, a locked
     * message for any exception, or UGI0006W when the child is null.
     */
    public static Message removeChildFromGroup(final DBIdent dbIdent, TransactionHandler parentHandler, final UserGroup aUserGroup,
        final UserGroup aChildGroup, final UserGroupManager aGroupManager, final IoletSession session) {
        CisResourceBundle rsrc = session.getResourceBundle();
        Message msg = null;
        if (aChildGroup != null) {
            try {
                // The finally block unlocks the child on every path, including when this lock call
                // throws.
                TransactionHandlerUtils.lock(parentHandler, aChildGroup);

                // get old path
                String oldPath = aChildGroup.getPath();
                // Captured before detaching, because detaching changes the paths; the new paths
                // are read afterward in the same order.
                String[] oldChildPaths = UserGroupUtils.getAllChildPaths(aChildGroup);

                // Uses the overload with checkToplevel true, so the detach is refused when a group
                // with the child's name is found. In that case no relations are touched.
                msg = removeParentFromGroup(dbIdent, parentHandler, aChildGroup, aGroupManager, session);
                if (msg == null) {
                    String newPath = aChildGroup.getPath();
                    String[] newChildPaths = UserGroupUtils.getAllChildPaths(aChildGroup);

                    // update UserGroup in old and new Users.
                    aGroupManager.updateAllUserRelations(dbIdent, parentHandler, oldPath, newPath, null);
                    // Old and new descendant paths are paired by index. This relies on
                    // getAllChildPaths walking the unchanged subtree in the same order before and
                    // after the detach, so oldChildPaths[0] always maps to newChildPaths[0].
                    for (int i = 0; i < oldChildPaths.length; i++)
                        aGroupManager.updateAllUserRelations(dbIdent, parentHandler, oldChildPaths[i], newChildPaths[i], null);
                }
            } catch (Exception ex) {
                // Any exception, including one from updateAllUserRelations, is logged and reported
                // as a UGI0005W locked message for the child.
                userLogger.warn("", ex);
                Message message = TransactionHandlerUtils.getLockedMessage(aChildGroup, "UGI0005W", session);
                return message;
            } finally {
                TransactionHandlerUtils.unlock(parentHandler, aChildGroup);
            }
        } else {
            msg = new Message(1, 0, "UGI0006W", rsrc.get("UGI00006W"));
        }
        return msg;
    }

    /**
     * Remove a group from it's parent
     *
     * @param dbIdent
     * @param parentHandler
     * @param aUserGroup    user group to change
     * @param aGroupManager manager
     * @param session       session to locale
     * @return null if operation successful, an error message otherwise
     */
    public static Message removeParentFromGroup(DBIdent dbIdent, TransactionHandler parentHandler, final UserGroup aUserGroup,
            final UserGroupManager aGroupManager, final IoletSession session) {
        // Detaches with the top-level name check turned on.
        return removeParentFromGroup(dbIdent, parentHandler, aUserGroup, aGroupManager, session, true);
    }

    /**
     * Remove a group from it's parent
     *
     * @param dbIdent
     * @param parentHandler
     * @param aUserGroup    user group to change
     * @param aGroupManager manager
     * @param session       session to locale
     * @param checkToplevel check if there is no UserGroup with the same name at top level
     * @return null if operation successful, an error message otherwise
     */
    public static Message removeParentFromGroup(DBIdent dbIdent, TransactionHandler parentHandler, final UserGroup aUserGroup,
            final UserGroupManager aGroupManager, final IoletSession session, boolean checkToplevel) {
        // The parent is read before locking, and the same object is unlocked in finally, whether
        // the method ends by returning a message or by detaching.
        UserGroup parent = aUserGroup.getParent(); // get parent group
        CisResourceBundle rsrc = session.getResourceBundle();
        try {
            TransactionHandlerUtils.lock(parentHandler, parent);

            // When checking is on and selectUserGroupByName finds a group with this group's name,
            // the detach is refused. The UGI0011W text gets {parent.group} and {child.group}
            // filled in and is returned under code UGI0001W.
            if (checkToplevel && aGroupManager.selectUserGroupByName(dbIdent, parentHandler, aUserGroup.getName()) != null) {
                // can't detached, because User Group name alias at top level
                // detach from parent is not OK
                String m = StringTool.replace(rsrc.get("UGI0011W"), "{parent.group}", parent.getName());
                m = StringTool.replace(m, "{child.group}", aUserGroup.getName());
                return new Message(1, 0, "UGI0001W", m);
            }
            // now really detach from the group
            BAO.UserGroup().removeFromParent(aUserGroup);
        } catch (Exception ex) {
            userLogger.warn("", ex);
            // Exceptions from the lock, the lookup or removeFromParent all become a UGI0004W
            // locked message for the group itself.
            Message message = TransactionHandlerUtils.getLockedMessage(aUserGroup, "UGI0004W", session);
            return message;
        } finally {
            TransactionHandlerUtils.unlock(parentHandler, parent);
        }
        return null; // null = OK
    }

    public static void anonymousUserChangedTrigger(IoletSession session) {
        // Sends a cluster-wide "user changed" trigger for the login "anonymous"; the session
        // argument is not used here.
        ClusterCommunicationUtils.sendUserChangedTrigger("anonymous");
        userLogger.info("Anonymous User being updated in cache ");
    }

    /**
     * Collects descendant paths level by level, breadth first: with children B and C, and D under
     * B, the result is B's path, C's path, then D's path. The group itself is not included.
     * Returns an empty array when there are no children, and a null child iterator counts as no
     * children.
     */
    public static String[] getAllChildPaths(final UserGroup userGroup) {
        List<UserGroup> fullList = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        Iterator<UserGroup> childGroups = BAO.UserGroup().childGroupIterator(userGroup);

        while (childGroups != null && childGroups.hasNext()) {
            fullList.add(childGroups.next());
        }

        List<UserGroup> tmpList;
        for (; fullList.size() > 0; ) {
            tmpList = new ArrayList<>();
            for (final Iterator<UserGroup> children = fullList.iterator(); children.hasNext(); ) {
                UserGroup child = children.next();
                // Entries are removed through the iterator, which the list allows during
                // iteration; the list is replaced by the next level anyway.
                children.remove();
                paths.add(child.getPath());

                final Iterator<UserGroup> childrenIterator = BAO.UserGroup().childGroupIterator(child);
                while (childrenIterator != null && childrenIterator.hasNext()) {
                    tmpList.add(childrenIterator.next());
                }
            }

            // The next level becomes the working list; the loop ends when a level yields no
            // children.
            fullList = tmpList;
        }

        String[] childPaths = new String[paths.size()];
        childPaths = paths.toArray(childPaths);
        return childPaths;
    }

    /**
     * Construct whole group hierarchy by path and return the last child with Parent between all traversed groups.
     * If some group doesn't exist, it's created with Parent linked if needed.
     *
     * @param parentTha Parent transaction handler
     * @param path      Group hierarchy where elements are separated with <b>.</b>
     * @return Group that is the last element of path
     */
    public static UserGroup buildGroupsByPath(TransactionHandler parentTha, String path) {
        // Walks the dot-separated path, reusing existing groups and creating missing ones. For
        // "X.Y.Z" it looks up "X", then "X.Y", then "X.Y.Z". A missing first segment is inserted
        // as a new group; a missing deeper segment is created and linked through addChildGroup.
        // Returns a replicated copy of the last group.
        UserGroup result = null;
        UserGroup parent = null;
        final UserGroupManager userGroupManager = ManagerService.getUserGroupManager();
        // The handler is created from parentTha, so this work can join the caller's transaction;
        // it is closed by try-with-resources.
        try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER, parentTha);) {
            tha.beginIfFirst();
            // StringTokenizer skips empty tokens, so "A..B" and ".A.B" are walked the same as
            // "A.B".
            for (final StringTokenizer stringTokenizer = new StringTokenizer(path, "."); stringTokenizer
                    .hasMoreTokens();) {
                String token = stringTokenizer.nextToken();
                if (parent == null) {
                    parent = userGroupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha, token);
                    if (parent == null) {
                        parent = BAO.UserGroup().newUserGroup(token, "");
                        userGroupManager.insertUserGroup(DBIdent.RDEUSER, tha, parent);
                    }
                } else {
                    // Child lookups use the full path built from the current parent, not the bare
                    // token.
                    UserGroup group = userGroupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha, parent.getPath() + "." + token);
                    if (group == null) {
                        group = BAO.UserGroup().newUserGroup(token, "");
                        BAO.UserGroup().addChildGroup(parent, group);
                    }
                    parent = group;
                }
            }
            // The commit is requested before the cluster is notified and before the last group is
            // replicated for the caller.
            tha.commitOnCleanup();
            ClusterCommunicationUtils.sendStandardActionNotification(new UserGroupAction());
            result = DBReplicationVisitor.defaultReplicate(parent);
        }
        return result;
    }


    public static void consolidateGroupInformation(Session session, User resultUser, List<String> ldapGroupPaths,
            NdsProcessingContextImpl ndsContext, boolean doConsolidateGroupAttributes) {

        // With no user there is nothing to merge; no transaction is opened.
        if (resultUser == null) {
            return;
        }

        String login = resultUser.getLogin();

        // Used only for the debug log below.
        int ldapGroupNumber = ldapGroupPaths == null ? 0 : ldapGroupPaths.size();

        List<String> additionalGroupPaths = new ArrayList<>();
        NdsConnector ndsConn = ndsContext.forceNdsConnector();
        String pathSource = ndsConn.getStringValue("map-group-additional", "", true);
        // Additional groups are separated by commas or semicolons, trimmed, and blanks are
        // dropped: "A.B; C ,," gives ["A.B", "C"].
        StringTokenizer st = new StringTokenizer(pathSource, ",;", false);
        while (st.hasMoreTokens()) {
            String additionalGroup = st.nextToken().trim();
            if (additionalGroup.length() > 0) {
                additionalGroupPaths.add(additionalGroup);
            }
        }
        int additionalGroupNumber = additionalGroupPaths.size();

        userLogger.debug("consolidateGroupInformation login={} ldapGroupNumber={}", login, ldapGroupNumber);
        userLogger.debug("consolidateGroupInformation login={} additionalGroupNumber={}", login, additionalGroupNumber);

        final UserGroupManager userGroupManager = ManagerService.getUserGroupManager();

        // groups created during this run, keyed by path
        Map<String, UserGroup> groupMap = new HashMap<>();
        boolean doCommit = false;
        try (final TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);) {
            tha.beginIfFirst();

            // Collects the replicated groups from both passes; they become the user's final
            // memberships.
            Set<UserGroup> groupSet = new HashSet<>();

            // LDAP pass: group names are transformed through the NDS context, groups are marked
            // with rdeLdap, and rdeLdapGroups is written.
            doCommit = computeUserGroupsForLDAPUser(session, resultUser, ldapGroupPaths, ndsContext, login,
                    userGroupManager, tha, ndsConn, groupMap, doCommit, groupSet,
                    true, true);

            // Additional pass: paths are used as given and, when marking is on, rdeLdap is removed
            // from found groups. The |= keeps a true result from the LDAP pass.
            doCommit |= computeUserGroupsForLDAPUser(session, resultUser, additionalGroupPaths, ndsContext, login,
                    userGroupManager, tha, ndsConn, groupMap, doCommit, groupSet,
                    false, false);

            // Runs before the memberships are cleared, while the user still holds the groups added
            // during both passes.
            if (doConsolidateGroupAttributes) {
                BAO.User().createCisReservedAttributesGroup(resultUser, resultUser);
                BAO.User().consolidateAttributesFromGroup(resultUser, resultUser);
            }
            // Memberships added during the passes are discarded and replaced by the replicated
            // copies collected in groupSet.
            resultUser.groupsClear();
            // Now we can safely join the group.
            for (UserGroup group : groupSet) {
                BAO.User().addToGroupUnchecked(resultUser, group);
            }

            // If neither pass changed anything, no commit is requested.
            if (doCommit) {
                tha.commitOnCleanup();
            }

        }
    }

    /**
     * Resolves each path to a repository group, optionally creating missing group chains. It marks
     * or unmarks the rdeLdap attribute and adds matches to the user and to groupSet. Returns
     * doCommit, set to true whenever it changed an attribute or created or joined a new group.
     */
    private static boolean computeUserGroupsForLDAPUser(Session session, User resultUser, List<String> ldapGroupPaths, NdsProcessingContextImpl ndsContext, String login,
            final UserGroupManager userGroupManager, final TransactionHandler tha, NdsConnector ndsConn, Map<String, UserGroup> groupMap,
            boolean doCommit, Set<UserGroup> groupSet, boolean doTransformGroupNames, boolean setRdeLdapGroups) {

        CisResourceBundle rsrc = session.getResourceBundle();
        if (ldapGroupPaths != null && !ldapGroupPaths.isEmpty()) {
            // Marking happens only when the context value reddot.nds.markgroups is positive;
            // otherwise rdeLdap and the path list are left alone.
            final boolean markGroups = BasicStringTool.isPositive(ndsContext.getValue("reddot.nds.markgroups"));

            // Collects "path;" entries for the groups handled while marking; it is written to
            // rdeLdapGroups only in the LDAP pass.
            StringBuilder ldapGroupPathes = new StringBuilder();

            for (int i = 0; i < ldapGroupPaths.size(); i++) {
                String groupPath = ldapGroupPaths.get(i);
                if (groupPath != null && groupPath.length() > 0) {
                    userLogger.trace("consolidateGroupInformation login={} groupPath={}", login, groupPath);

                    String transformedPath = null;
                    if (doTransformGroupNames) {
                        transformedPath = ndsContext.getGroupPathFromLDAPSource(session, groupPath);
                    } else {
                        transformedPath = groupPath;
                    }

                    // An empty transformation result is treated as none, so the raw path is looked
                    // up instead and no group can be created for it.
                    if (BasicStringTool.isEmptyString(transformedPath)) {
                        transformedPath = null;
                    }

                    UserGroup userGroup;
                    if (transformedPath != null) {
                        userLogger.trace("consolidateGroupInformation login={} groupPath={} try transformedPath={}", login, groupPath, transformedPath);
                        // groupMap is checked under the untransformed groupPath before the
                        // repository is queried by transformedPath.
                        userGroup = groupMap.get(groupPath);
                        if (userGroup == null)
                            userGroup = userGroupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha,
                                    transformedPath);
                    }
                    else {
                        userGroup = groupMap.get(groupPath);
                        if (userGroup == null)
                            userGroup = userGroupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha, groupPath);
                    }

                    // For an existing group, rdeLdap is set in the LDAP pass or removed in the
                    // additional pass. doCommit is set only when the value actually changes, and
                    // the path is listed in both passes.
                    if (userGroup != null) {
                        // mark reddot group, if it is part of ldap
                        if (markGroups) {
                            //Mark or unmark group depending on setRdeLdapGroup
                            if (setRdeLdapGroups) {
                                if (!BasicStringTool.isPositive(BAO.UserGroup().getAttrValue(userGroup, "rdeLdap"))) {
                                    BAO.UserGroup().setAttrValue(userGroup, "rdeLdap", "true");
                                    doCommit = true;
                                }
                            } else {
                                if (BasicStringTool.isPositive(BAO.UserGroup().getAttrValue(userGroup, "rdeLdap"))) {
                                    BAO.UserGroup().removeCoaAttribute(userGroup, "rdeLdap");
                                    doCommit = true;
                                }
                            }
                            ldapGroupPathes.append(userGroup.getPath()).append(";");
                        }

                        // Now we can safely join the group.
                        BAO.User().addToGroupUnchecked(resultUser, userGroup);
                        // The replicated copy, not the live group, goes into groupSet for the
                        // final membership rebuild.
                        groupSet.add(DBReplicationVisitor.replicate(userGroup, 23));
                        userLogger.debug("consolidateGroupInformation login={} add group={}", login, userGroup.getPath());

                    } else {
                        // Missing groups are created only for a non-empty transformed path, with a
                        // connector present and nds-import-create-groups enabled. Otherwise the
                        // path is skipped.
                        if (transformedPath != null && ndsConn != null && ndsConn.getBooleanValue("nds-import-create-groups")) {
                            directory_servicesLogger.trace("Creating a LDAP Group as UserGroup in repository LDAP value=[{}], UserGroup path=[{}]", groupPath, transformedPath);
                            String groupDesc = ndsConn.getStringValue("nds-import-group-desc", "LDAP", true);

                            DelimitingStringTokenizer dst = new DelimitingStringTokenizer(transformedPath, ".", null);
                            Collection<String> parts = dst.getAllTokens(null, false);
                            Iterator<String> groupPaths = parts.iterator();
                            UserGroup group = null;
                            boolean groupOk = true;
                            String builtPath = "";
                            String sep = "";
                            // Builds prefix paths one segment at a time: "A.B.C" gives "A", "A.B",
                            // "A.B.C". Each is looked up in groupMap, then in the repository, and
                            // created with the segment name and the configured description
                            // (default "LDAP") if missing.
                            while (groupPaths.hasNext()) {
                                String path = groupPaths.next();
                                if (path != null) {
                                    builtPath += sep + path;
                                    sep = ".";

                                    UserGroup tempGroup = groupMap.get(builtPath);
                                    if (tempGroup == null)
                                        tempGroup = userGroupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha, builtPath);

                                    boolean insertGroup = false;
                                    if (tempGroup == null) {
                                        directory_servicesLogger.trace("Creating a LDAP Group as UserGroup in repository Path of new group={}", builtPath);

                                        tempGroup = BAO.UserGroup().newUserGroup(path, groupDesc);

                                        // mark reddot group, if it is part of ldap
                                        if (markGroups) {
                                            // Only the LDAP pass marks a new group; it also tags
                                            // it with the connector's alias. New groups from the
                                            // additional pass get no rdeLdap value.
                                            if (setRdeLdapGroups) {
                                                BAO.UserGroup().setAttrValue(tempGroup, "rdeLdap", "true");
                                                // Tag the group with the server it belongs to
                                                tempGroup.ldapAliasAdd(ndsConn.getAlias());

                                                doCommit = true;
                                            }
                                        }

                                        insertGroup = true;
                                    } else {
                                        // mark reddot group, if it is part of ldap
                                        if (markGroups) {
                                            if (setRdeLdapGroups) {
                                                if (!BasicStringTool.isPositive(BAO.UserGroup().getAttrValue(tempGroup, "rdeLdap"))) {
                                                    BAO.UserGroup().setAttrValue(tempGroup, "rdeLdap", "true");
                                                    doCommit = true;
                                                }
                                            } else {
                                                if (BasicStringTool.isPositive(BAO.UserGroup().getAttrValue(tempGroup, "rdeLdap"))) {
                                                    BAO.UserGroup().removeCoaAttribute(tempGroup, "rdeLdap");
                                                    doCommit = true;
                                                }
                                            }
                                        }
                                        directory_servicesLogger.trace("Parent group for LDAP Group found Path of existing group={}", builtPath);
                                    }
                                    // Every level after the first, whether new or existing, is
                                    // linked as a child of the previous level, so group ends as
                                    // the deepest group of the path.
                                    if (group == null) {
                                        group = tempGroup;
                                    } else {
                                        BAO.UserGroup().addChildGroup(group, tempGroup);
                                        group = tempGroup;
                                    }

                                    //If group is new, insert it into the manager
                                    if (insertGroup) {
                                        // Each new group is inserted right away and recorded in
                                        // groupMap under its path, so later prefixes and later
                                        // paths in either pass reuse it. Progress is reported as a
                                        // detail line, which increments the counter.
                                        userGroupManager.insertUserGroup(DBIdent.RDEUSER, tha, tempGroup, false, true, true);
                                        setToProcessInfo(ndsContext.getProcessInfo(), rsrc.get("pmtImpUserGroup"), null, "<" + groupPath + "> " + rsrc.get("pmtImpUserGroup") + "\n");
                                        groupMap.put(tempGroup.getPath(), tempGroup);
                                    }

                                    // Lock the group
                                    try {
                                        // A lock failure is only traced; synchronisation continues
                                        // with the group unlocked.
                                        TransactionHandlerUtils.lock(tha, tempGroup);
                                    } catch (Exception logMe) {
                                        directory_servicesLogger.trace("Failed to lock {}Continuing with synchronisation anyway, User mappings could be inconsistent as a result.", logMe, tempGroup.getPath());
                                    }
                                } else {
                                    // A null segment ends the chain, and groupOk false keeps the
                                    // user out of the partial chain.
                                    directory_servicesLogger.trace("Unable to determine valid group name from {}Partial path={}", transformedPath, builtPath);
                                    groupOk = false;
                                    break;
                                }
                            }

                            // Now we can safely join the group.
                            if (group != null && groupOk) {
                                // Joining a created chain always requests a commit, even when
                                // every segment already existed. Unlike the found-group branch,
                                // this uses addToGroup rather than addToGroupUnchecked.
                                doCommit = true;
                                BAO.User().addToGroup(resultUser, group);
                                if (markGroups) {
                                    ldapGroupPathes.append(group.getPath()).append(";");
                                }
                                groupSet.add(DBReplicationVisitor.replicate(group, 23));
                            }
                        }
                    }
                }
            }

            if (markGroups) {
                if (setRdeLdapGroups) {
                    // Written as an automatic, reserved attribute whose values are not persisted,
                    // e.g. "A;A.B;" for two marked groups.
                    Attribute att = BAO.User().setAttrValue(resultUser, "rdeLdapGroups", ldapGroupPathes.toString());
                    att.setCisAutomatic(true);
                    att.setCisReserved(true);
                    att.setDontPersistValues(true);
                }
            }

        } else if (setRdeLdapGroups) {
            // In the LDAP pass, an empty or missing path list still writes rdeLdapGroups as "", so
            // an old list is replaced.
            Attribute att = BAO.User().setAttrValue(resultUser, "rdeLdapGroups", "");
            att.setCisAutomatic(true);
            att.setCisReserved(true);
            att.setDontPersistValues(true);
        }
        return doCommit;
    }

    /**
     * Sorts the given group GUIDs by group path.
     *
     * @param groupSet group GUIDs
     * @return sorted group GUIDs
     */
    private static List<String> getSortedGroupGuid(Set<String> groupSet) {
        List<String> guidGroupList = null;
        final UserGroupManager userGroupManager = ManagerService.getUserGroupManager();
        TransactionHandler tha = null;
        try {
            // Uses its own transaction, separate from the per-group deletions; it is cleaned up in
            // finally even if sorting throws.
            tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);
            tha.beginIfFirst();
            guidGroupList = userGroupManager.sortUserGroupForPath(DBIdent.RDEUSER, tha, groupSet);
        }

        finally {
            CommonTransactionHandlerUtils.cleanup(tha);
        }
        return guidGroupList;
    }


}
