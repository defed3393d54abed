package de.elvotec.idea.bb.user.usergroups;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.user.UserDirectoryConstants;
import de.elvotec.idea.bb.user.UserQuery;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.RegExHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Structure to pass data between RDE classes, which cascadingly displays a
 * group with any subgroups.
 *
 * @.category <code>GroupStructure</code> stores data about cascading
 * usergroups.
 */
@RevisionInfo(revision = "$Revision: 68274 $", name = "$Name: 16.0.0.687_201612052302 $")
public class GroupStructure implements Serializable, UserDirectoryConstants {
    /**
     * Fields other than the child iterator are serialized, since the structure is kept in the
     * weblet session.
     */
    private static final long serialVersionUID = -7531640841973894483L;
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * guid of group.
     */
    private String guidString;
    /**
     * key - String-Version of key to display on html-site.
     */
    private String key;
    /**
     * name - name of UserGroup.
     */
    private String name;
    /**
     * description - description of UserGroup.
     */
    private String description;
    /**
     * group - the UserGroup, this structure belongs to.
     */
    private UserGroup group;
    /**
     * parentGroupStructure - group structure of the parent of this group.
     */
    private GroupStructure parentGroupStructure;
    /**
     * cell - column in html-site, this group belongs to.
     */
    private int cell;
    /**
     * anchor - point in html-site, to jump directly to this group.
     */
    private int anchor;
    /**
     * switcher - sets, if this group is opened or closed.
     */
    private boolean switcher;
    /**
     * hasChildren - indicates, if this group has subgroups.
     */
    private boolean hasChildren;
    /**
     * children - list the subgroups.
     */
    private List<GroupStructure> children;
    /**
     * childIterator - iterator for subgroups.
     */
    private transient Iterator<UserGroup> childIterator;
    /**
     * actionValid - sets, if the user has permission to do any actions to this
     * group.
     */
    private boolean actionValid;
    private boolean showUsers;
    private boolean root;
    private String path;
    /**
     * allGroupsOpen - sets, if this group is opened, hir subgroups too.
     */
    private boolean allGroupsOpen;
    /**
     * virtualGroup - return the state of UserGroup(), if it a virtual Group or
     * not.
     */
    private boolean virtualGroup;

    private boolean isDisable;
    private boolean dontDisplayGroup;
    private boolean permissionGroup;

    /**
     * GroupStructure() - constructor. Creates a new object of empty
     * GroupStructure (Root).
     */
    public GroupStructure() {
        guidString = null;
        // The root key is "0"; children get keys "0.0", "0.1" and so on from setChildren.
        key = "0";
        children = null;
        hasChildren = false;
        group = null;
        parentGroupStructure = null;
        switcher = false;
        cell = Integer.valueOf(0);
        anchor = Integer.valueOf(0);
        childIterator = null;
        actionValid = false;
        showUsers = false;
        root = true;
        path = "";
        allGroupsOpen = false;
        users = null;
        virtualGroup = false;
        isDisable = false;
        dontDisplayGroup = false;
        permissionGroup = false;
    }

    /**
     * GroupStructure(UserGroup aGroup) - constructor. Creates a new Object of
     * group.
     *
     * @param aGroup - group, this structure belongs to.
     */
    public GroupStructure(UserGroup aGroup) {
        // Empty key until setChildren assigns the dotted position key.
        key = "";
        children = null;
        group = aGroup;
        parentGroupStructure = null;
        switcher = false;
        cell = Integer.valueOf(0);
        anchor = Integer.valueOf(0);
        childIterator = null;
        showUsers = false;
        root = false;
        permissionGroup = false;

        // With a null group, guid, name, path and iterator stay null, and getParentName,
        // getParentPath and setUserPage would fail on it.
        if (aGroup != null) {
            guidString = aGroup.getGuidString();
            name = aGroup.getName();
            description = aGroup.getDescription();
            // The iterator is only peeked here to set hasChildren; getChildren consumes it later
            // when the list is first built.
            childIterator = BAO.UserGroup().childGroupIterator(aGroup);
            path = aGroup.getPath();
            permissionGroup = aGroup.getPermissionGroup();
        }

        setHasChildren(childIterator);
        actionValid = true;
        allGroupsOpen = false;
        users = null;
        virtualGroup = false;
        isDisable = false;
        dontDisplayGroup = false;
    }

    /**
     * Returns the state of groups and user as Map. The Map-Key is the path.
     *
     * @return
     */
    public Map<String, NodeState> getState() {
        // Collects state keyed by path, recursing only into open children, so closed subtrees drop
        // out of the map.
        Map<String, NodeState> buff = new HashMap<>();
        if (hasChildren()) {
            for (GroupStructure child : getChildren()) {
                buff.put(child.getPath(), new NodeState(child.getKey(), child.getSwitcher(),
                        child.showUsers(), child.users));
                if (child.getSwitcher()) {
                    buff.putAll(child.getState());
                }
            }
        }
        return buff;
    }

    /**
     * This Operation is ment to basicly avoid state loss in the nodeset. It must
     * be the case that when executing an action like a move or delete, the state
     * of unaffected nodes is lost. One reason for this is that the key indexes of
     * the affected nodes will change as a result of actions executed on those
     * nodes. As a workaround it was decided to reflect node state to the
     * webletSession in the form of a path-NodeState Map. This Map is then used in
     * order to compose the new nodeset.
     * <p/>
     * Values are returned as a Set. This Set is a subset of a Set passed to this
     * method. It only contains those values that have an entry in the node State
     * Map. The returned Set can then be used as a set used to maintain node
     * expansion state through GUI action based RDE weblet refresh.
     *
     * @param session   The session to look up the node state Map.
     * @param updateSet The Set that is the base for filtering the returned Set.
     */
    public static Set<String> getGroupKeyForUpdate(WebletSession session, Set<String> updateSet) {
        // The returned set holds the current dotted keys for the given paths; paths without stored
        // state are skipped.
        Map<String, NodeState> stateSet = (Map<String, NodeState>) session.getValue("user.group.structure.state");
        Set<String> updateKey = null;
        // Returns null, not an empty set, when no state is stored or no paths are given.
        if (stateSet != null && updateSet != null) {
            updateKey = new HashSet<>();
            Iterator<String> iter = updateSet.iterator();
            while (iter.hasNext()) {
                NodeState state = stateSet.get(iter.next());
                if (state != null) {
                    updateKey.add(state.key);
                }
            }
        }

        return updateKey;
    }

    /**
     * Sets, if this group has children or not.
     *
     * @param childIter iterator of the subgroups of this group.
     */
    private void setHasChildren(Iterator<UserGroup> childIter) {
        // Only ever sets the flag to true; a false value is never written here.
        if (childIter != null && childIter.hasNext()) {
            hasChildren = true;
        }
    }

    /**
     * isRoot() - returns, if this group is the root of usergroup-tree-structure.
     *
     * @return true or false, if this group is the root of
     * user-usergroup-tree-structure.
     */
    public final boolean isRoot() {
        return root;
    }

    /**
     * hasChildren() - get, if this group has children or not.
     *
     * @return true or false, if this group has children or not
     */
    public final boolean hasChildren() {
        return hasChildren;
    }

    /**
     * isActionValid() - get, if the user has accessright to do actions to this
     * group.
     *
     * @return true or false, if the user has accessright to do actions to this
     * group
     */
    public boolean isActionValid() {
        return actionValid;
    }

    /**
     * isAllGroupsOpen() - get, if this group and his subgroups are opened.
     *
     * @return true or false, if this group and his subgroups are opened
     */
    public boolean isAllGroupsOpen() {
        return allGroupsOpen;
    }

    /**
     * setAllGroupsOpen(boolean aAllGroupsOpen) - sets, if this group and his
     * subgroups are opened.
     *
     * @param aAllGroupsOpen true or false, if this group and his subgroups are opened
     */
    public void setAllGroupsOpen(boolean aAllGroupsOpen) {
        allGroupsOpen = aAllGroupsOpen;
    }

    /**
     * haveVirtualGroup() - get, if this group is virtual or not.
     *
     * @return true if virtualGroup is true or false.
     */
    public boolean haveVirtualGroup() {
        return virtualGroup;
    }

    /**
     * setVirtualGroup() - set the virtualGroup.
     *
     * @param aVirtualGroup true or false, if this group is virtual or not.
     */
    public void setVirtualGroup(boolean aVirtualGroup) {
        virtualGroup = aVirtualGroup;
    }

    public String getPath() {
        return path;
    }


    /**
     * setActionValid(boolean valid) - sets the action accessright.
     *
     * @param valid true or false - accessright to do actions to this group.
     */
    public void setActionValid(boolean valid) {
        actionValid = valid;
    }

    /**
     * setKey(String aKey) - sets the html-Version of key.
     *
     * @param aKey key of this group in html-site (String).
     */
    public final void setKey(String aKey) {
        key = aKey;
    }

    /**
     * setKey(int aKey) - sets the html-Version of key.
     *
     * @param aKey key of this group in html-site (int).
     */
    public final void setKey(int aKey) {
        key = Integer.toString(aKey);
    }

    /**
     * getKey() - get key of this group in html-site.
     *
     * @return key of this group.
     */
    public final String getKey() {
        return key;
    }

    /**
     * getName() - get name of this group.
     *
     * @return name of this group.
     */
    public final String getName() {
        return name;
    }

    /**
     * getDescription() - get description of this group.
     *
     * @return description of this group.
     */
    public final String getDescription() {
        return description;
    }

    /**
     * setAnchor(int aAnchor) - sets the anchor of this group in html-site.
     *
     * @param aAnchor anchor of this group in html-site.
     */
    public final void setAnchor(int aAnchor) {
        anchor = aAnchor;
    }

    /**
     * getAnchor() - get anchor of group in html-site.
     *
     * @return anchor of group in html-site.
     */
    public final int getAnchor() {
        return anchor;
    }

    /**
     * setCell(int aCell) - sets the cell in html-site, this group belongs to.
     *
     * @param aCell cell in html-site, this group belongs to.
     */
    public final void setCell(int aCell) {
        cell = aCell;
    }

    /**
     * getCell() - get cell in html-site, this group belongs to.
     *
     * @return cell in html-site, this group belongs to.
     */
    public final int getCell() {
        return cell;
    }

    /**
     * getParentName() - get name of parent-UserGroup of this group.
     *
     * @return name of parent-UserGroup of this group.
     */
    public final String getParentName() {
        // Throws if this structure has no group, as with the root.
        if (group.getParent() == null) {
            return "";
        }
        return group.getParent().getName();
    }

    public final String getParentPath() {
        if (group.getParent() == null) {
            return "";
        }
        return group.getParent().getPath();
    }

    /**
     * getGroup() - get UserGroup, this group belongs to.
     *
     * @return UserGroup, this group belongs to.
     */
    public final UserGroup getGroup() {
        return group;
    }

    public final GroupStructure getParentGroupStructure() {
        return parentGroupStructure;
    }

    public final void setParentGroupStructure(GroupStructure parentGroupStructure) {
        this.parentGroupStructure = parentGroupStructure;
    }

    /**
     * setSwitcher(boolean aSwitcher) - set, if this group is opened or closed in
     * html-site.
     *
     * @param aSwitcher sets, if this group is opened or closed in html-site.
     */
    public final void setSwitcher(boolean aSwitcher) {
        switcher = aSwitcher;
    }

    /**
     * getSwitcher() - get, if this group and his children are opened or closed.
     *
     * @return if this group and his subgroup are opened, it's true, else false.
     */
    public final boolean getSwitcher() {
        return switcher;
    }

    /**
     * getChildren() - returns the List of the children of this group. If this
     * structure has children, but the children haven't been found, yet, method
     * build childStructure direct from childIterator.
     *
     * @return list of children of this group.
     */
    public final List<GroupStructure> getChildren() {
        // Builds the children once, using the constructor's iterator; after that the cached list
        // is returned.
        if (hasChildren && children == null) {
            setChildren(childIterator, null);
        }
        return children;
    }

    public final List<GroupStructure> getChildren(WebletSession session) {
        if (hasChildren && children == null) {
            setChildren(childIterator, session);
        }
        return children;
    }

    /**
     * getList() - return children. The children not get iterated.
     *
     * @return children of this group.
     */
    public final List<GroupStructure> getList() {
        return children;
    }

    /**
     * getChildIterator() - get iterator of the subgroups from parentgroup of
     * this structure.
     *
     * @return iterator of subgroups.
     */
    public final Iterator<UserGroup> getChildIterator() {
        return childIterator;
    }

    /**
     * setChildren(Iterator<UserGroup> aChildIter) - build structure of subgroups
     * of this structure.
     *
     * @param aChildIter iterator of subgroups
     */
    public final void setChildren(Iterator<UserGroup> aChildIter, WebletSession session) {
        setChildren(aChildIter, session, null);
    }

    public final void setChildren(Iterator<UserGroup> aChildIter,
                                  WebletSession session,
                                  List<String> pathFilterList) {

        // Replaces any existing children; keys depend on iteration order, so reordering children
        // changes their keys.
        children = new ArrayList<>();

        boolean filterActiv;
        if (pathFilterList == null || pathFilterList.isEmpty()) {
            filterActiv = false;
        } else {
            filterActiv = true;
        }

        int i = 0;
        // Children sit one column deeper than this structure.
        int newCell = cell + 1;

        // Reset from the iterator, so an empty iterator clears the flag.
        hasChildren = aChildIter.hasNext();

        while (aChildIter.hasNext()) {
            UserGroup aGroup = aChildIter.next();
            GroupStructure child = new GroupStructure(aGroup);
            child.setParentGroupStructure(this);

            // With a filter, every child starts hidden; setDisableFlag then unhides matches and
            // all their ancestors.
            if (filterActiv) {
                child.setDontDisplayGroup(true);
            }

            child.setActionValid(!BAO.UserGroup().isVirtualGroup(aGroup));
            child.setCell(newCell);
            // Position key appended to the parent key, e.g. parent "0.2" with i=1 gives "0.2.1".
            child.setKey(key + "." + i);

            // Open, close and user-list state is restored by path, because keys can shift after
            // moves or deletes.
            if (session != null) {
                Map<String, NodeState> stateSet =
                        (Map<String, NodeState>) session.getValue("user.group.structure.state");

                NodeState state = null;

                if (stateSet != null) {
                    state = stateSet.get(child.getPath());
                }

                if (state != null) {
                    child.setShowUsers(state.showUsers);
                    child.setSwitcher(state.groupOpen);
                    // The stored page object is reused without its paging action, so the user
                    // list is read again from its first page.
                    if (state.groupOpen && state.showUsers) {
                        child.users = state.userPage;
                        child.setUsers(session);
                    }
                }
            }

            if (filterActiv) {
                child.setDisableFlag(pathFilterList);
            }

            // Builds the whole subtree eagerly; children are sorted by the session locale when a
            // session is given.
            child.setChildren(getChildrenList(BAO.UserGroup().childGroupIterator(aGroup), session), session, pathFilterList);

            children.add(i, child);
            i++;
        }
    }

    //helper method for setChildren
    private List<UserGroup> getChildrenList(Iterator<UserGroup> childIter, WebletSession session) {
        // Drains the iterator so the groups can be sorted by name for the session locale.
        List<UserGroup> childList = new ArrayList<>();
        while (childIter.hasNext()) {
            childList.add(childIter.next());
        }
        if (!childList.isEmpty() && session != null) {
            Collections.sort(childList, new UserGroupComparator(0, false, session.getLocale()));
        }
        return childList;
    }

    /**
     * Loads the users of this group and opens it if there is anything to show.
     *
     * @param session
     */
    public final void setUsers(WebletSession session) {
        setUserPage(session);
        // Opens the node only if it has subgroups or the loaded page has at least one user.
        if (hasChildren || (users != null && users.iterator().hasNext())) {
            setSwitcher(true);
            setShowUsers(true);
        }
    }

    public final void setChildren(List<UserGroup> children, WebletSession session, List<String> pathFilterList) {
        setChildren(children.iterator(), session, pathFilterList);
    }

    public boolean showUsers() {
        return showUsers;
    }

    public void setShowUsers(boolean showUsers) {
        this.showUsers = showUsers;
    }


    public final void setUserPage(WebletSession session) {
        if (users == null) {
            users = new UserPage();
        }

        // The session query is cloned so per-group changes to guid and path do not alter the
        // stored query.
        UserQuery query = (UserQuery) session.getValue(AdministratorUserGroupConstants.SESSION_QUERY);

        //if there is no query available,reset the query to default.
        if (query == null) {
            query = new UserQuery();
            query.setLogin("*");
            query.setGroupGuid(guidString);
            query.setGroupPath(group.getPath());
        } else {
            query = (UserQuery) query.clone();
        }

        //users are only requested if the queried group path is empty or matches this group
        String groupPath = query.getGroupPath();
        RegExHelper regEx = new RegExHelper(RegExHelper.Type.GLOB, true);
        // Loads users when the query has no group path or its glob matches this group path;
        // otherwise an open list is emptied.
        if (query.getGroupPath() == null
                || query.getGroupPath().trim().length() == 0
                || regEx.match(groupPath, group.getPath(), false)) {
            UserGroup r = group;
            if (BAO.UserGroup().isVirtualGroup(r)) {
                // Virtual groups query users with no group relation, not a real group path.
                query.setGroupPath("no.group.relation");
            } else {
                query.setGroupPath(group.getPath());
            }

            query.setGroupGuid(guidString);
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "SelectUsers2", query);
            // Carries the paging action and the current page to the iolet, so scrolling moves
            // relative to the page already shown.
            request.setParameter("action", users.action);
            request.setParameter("USER_LIST_PAGE", users.page);
            users.action = null;
            IoletResponse response;
            try {
                // On failure the previous page is kept and the error is only logged.
                response = session.handleRequest(request);
            } catch (Exception e) {
                logLogger.info("", e);
                return;
            }

            Object ret = response.getValue();
            if (ret instanceof Page) {
                users.page = (Page<UserIdentity>) ret;
            } else {
                users.page = new EmptyPage();
            }
        } else {
            if (switcher && showUsers) {
                users.page = new EmptyPage();
            }
        }
    }

    @RevisionInfo(revision = "$Revision: 68274 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class UserPage implements Page<UserIdentity> {
        private static final long serialVersionUID = -4819625726417558485L;
        private Page<UserIdentity> page = new EmptyPage();
        private String action;

        @Override
        public Iterator<UserIdentity> iterator() {
            return page.iterator();
        }

        @Override
        public boolean moreDown() {
            return page.moreDown();
        }

        @Override
        public boolean moreUp() {
            return page.moreUp();
        }
    }

    @RevisionInfo(revision = "$Revision: 68274 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class EmptyPage implements Page<UserIdentity> {

        private static final long serialVersionUID = -4819625726417558485L;

        @Override
        public Iterator<UserIdentity> iterator() {
            return Collections.<UserIdentity>emptyList().iterator();
        }

        @Override
        public boolean moreDown() {
            return false;
        }

        @Override
        public boolean moreUp() {
            return false;
        }
    }

    /**
     * Paged users
     */
    private UserPage users;

    public Page<UserIdentity> getUserPage() {
        return users;
    }

    /**
     * Throws if users were never loaded, because users is null until setUserPage runs.
     */
    public void scrollUsers(String cmd, WebletSession session) {
        users.action = cmd;
        setUserPage(session);
    }

    public final String getGuidString() {
        return guidString;
    }

    /**
     * Returns the guid string; exceptions are logged and null is returned.
     */
    public String getGuidStringNoEx() {
        try {
            return getGuidString();
        } catch (Exception ex) {
            logLogger.info("", ex);
            return null;
        }
    }

    @RevisionInfo(revision = "$Revision: 68274 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class NodeState implements Serializable {
        private static final long serialVersionUID = -4786717238102443426L;
        String key;
        boolean groupOpen;
        boolean showUsers;
        UserPage userPage;

        NodeState(String key, boolean groupOpen, boolean showUsers, UserPage userPage) {
            this.key = key;
            this.groupOpen = groupOpen;
            this.showUsers = showUsers;
            this.userPage = userPage;
        }

        /**
         * Only for debugging purposes
         */
        public String toString() {
            return "|" + key + "," + groupOpen + "," + showUsers;
        }

        /**
         * Equality only compares keys; open and show flags are ignored.
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj instanceof NodeState) {
                NodeState ns = (NodeState) obj;
                if (ns.key == null) {
                    return (key == null);
                } else {
                    return ns.key.equals(key);
                }
            }

            return false;
        }

        public int hashCode() {
            try {
                if (key != null) {
                    return key.hashCode();
                } else {
                    return super.hashCode();
                }
            } catch (Exception ex) {
                logLogger.info("", ex);
                return 0;
            }
        }

    }

    /**
     * A node stays enabled only if a filter glob matches its path, and then all its ancestors are
     * shown too.
     */
    private void setDisableFlag(List<String> pathFilterList) {
        boolean setDisable = true;

        RegExHelper regEx = new RegExHelper(RegExHelper.Type.GLOB, false);
        for (String filterPath : pathFilterList) {
            if (regEx.match(filterPath, path, false)) {
                dontDisplayGroup = false;
                setDisable = false;
                break;
            }
        }

        isDisable = setDisable;
        if (!setDisable) displayParentGroup();
    }

    public boolean isDisable() {
        return isDisable;
    }

    public boolean isDontDisplayGroup() {
        return dontDisplayGroup;
    }

    private void setDontDisplayGroup(boolean dontDisplay) {
        dontDisplayGroup = dontDisplay;
    }

    /**
     * Walks up to the root, so a visible match keeps its whole ancestor chain visible.
     */
    private void displayParentGroup() {
        GroupStructure parent = getParentGroupStructure();
        if (parent != null) {
            parent.setDontDisplayGroup(false);
            parent.displayParentGroup();
        }
    }

    public boolean isPermissionGroup() {
        return permissionGroup;
    }
}
