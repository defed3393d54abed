package de.elvotec.dbaccess.manager;

import de.elvotec.db.access.manager.NonUniqueException;
import de.elvotec.db.access.manager.user.UserGroupIdentity;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.pam.PamRelation;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Stores and finds user groups. A group is found by its path (names from the top group down,
 * separated by '.'), its guid or its name.
 */
public class UserGroupManager extends BaseManager {

	public UserGroup selectUserGroupByPath(DBIdent dbIdent, TransactionHandler tha, final String path) {
		// Checked first because the condition calls path.equals.
		if (path == null) {
			return null;
		}
		return ManagerHelper.selectFirst(dbIdent, tha, UserGroup.class, new ManagerHelper.Condition<UserGroup>() {
			public boolean matches(UserGroup group) {
				return path.equals(group.getPath());
			}
		});
	}

	public UserGroup selectUserGroupByGuid(DBIdent dbIdent, TransactionHandler tha, final String guid) {
		if (guid == null) {
			return null;
		}
		return ManagerHelper.selectFirst(dbIdent, tha, UserGroup.class, new ManagerHelper.Condition<UserGroup>() {
			public boolean matches(UserGroup group) {
				return guid.equals(group.getGuidString());
			}
		});
	}

	/**
	 * @return the top level group of the given name, null if none
	 */
	public UserGroup selectUserGroupByName(DBIdent dbIdent, TransactionHandler tha, final String name) {
		// Unlike the path and guid lookups, a null name is allowed: it matches a top group whose
		// name is null.
		return ManagerHelper.selectFirst(dbIdent, tha, UserGroup.class, new ManagerHelper.Condition<UserGroup>() {
			public boolean matches(UserGroup group) {
				return group.getParent() == null && ManagerHelper.same(name, group.getName());
			}
		});
	}

	/**
	 * @param parentPath the names of the parent groups from the top down (empty for a top group)
	 * @return the group of the given name below that parent, null if none
	 */
	public UserGroup selectUserGroupByName(DBIdent dbIdent, TransactionHandler tha, String[] parentPath, String name) {
		if (parentPath == null || parentPath.length == 0) {
			return selectUserGroupByName(dbIdent, tha, name);
		}
		// Builds the dotted path: {"a", "b"} and "c" give "a.b.c". A null name becomes the text
		// "null".
		StringBuilder path = new StringBuilder();
		for (String element : parentPath) {
			path.append(element).append('.');
		}
		return selectUserGroupByPath(dbIdent, tha, path.append(name).toString());
	}

	public void insertUserGroup(DBIdent dbIdent, TransactionHandler tha, UserGroup group) {
		// Defaults: updates an existing group, links the group to its parent, and leaves the
		// children alone.
		insertUserGroup(dbIdent, tha, group, false, true, false);
	}

	/**
	 * Stores a group. A stored group of the same path is updated (or, with onlyNew, the insert
	 * fails).
	 *
	 * @param onlyNew true to fail if a group of the path exists
	 * @param linkGroup true to link the group to its stored parent group (found by path)
	 * @param withChildren true to store the child groups too
	 */
	public UserGroup insertUserGroup(DBIdent dbIdent, TransactionHandler parentHandler, UserGroup group, boolean onlyNew, boolean linkGroup,
	                                 boolean withChildren) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			UserGroup stored = selectUserGroupByPath(dbIdent, tha, group.getPath());
			UserGroup result;
			// Another object stored under the path takes over the fields of the given group; the
			// given object itself is then not stored.
			if (stored != null && !stored.dbEquals(group)) {
				if (onlyNew) {
					throw new NonUniqueException(new UserGroupIdentity(dbIdent, group.getPath()));
				}
				// Only these fields are copied; the name, the path and the parent stay as stored.
				stored.setDescription(group.getDescription());
				stored.setNotUseForPermissions(group.getNotUseForPermissions());
				stored.setPermissionGroup(group.getPermissionGroup());
				stored.setSessionMultiplicity(group.getSessionMultiplicity());
				stored.setVirtualGroup(group.getVirtualGroup());
				// Null attributes or constraints leave the stored ones unchanged.
				if (group.getAttributes() != null) {
					BAO.UserGroup().setAttributes(stored, group.getAttributes());
				}
				if (group.getConstraints() != null) {
					stored.setConstraints(group.getConstraints());
				}
				result = stored;
			} else {
				if (linkGroup) {
					String path = group.getPath();
					// The parent path is everything before the last dot, so "a.b.c" gives "a.b"; a
					// path without a dot has no parent.
					int dot = path == null ? -1 : path.lastIndexOf('.');
					UserGroup parent = dot < 0 ? null : selectUserGroupByPath(dbIdent, tha, path.substring(0, dot));
					// Linked only when the group has no parent yet or has a different one.
					if (parent != null && (group.getParent() == null || !parent.dbEquals(group.getParent()))) {
						BAO.UserGroup().addChildGroup(parent, group);
					}
				}
				// Also reached when the stored group is this very object, which is then stored
				// again.
				result = (UserGroup) database.makePersistent(tha, group, 0);
			}
			if (withChildren) {
				// Children come from the given group, not from the stored one it may have updated.
				for (Iterator<UserGroup> iter = BAO.UserGroup().childGroupIterator(group); iter.hasNext();) {
					UserGroup child = iter.next();
					if (child != null) {
						// Children are not linked by path because they already hang below the
						// group, and their own subtrees are stored too, under this handler.
						insertUserGroup(dbIdent, tha, child, false, false, true);
					}
				}
			}
			tha.commitOnCleanup();
			return result;
		}
	}

	/**
	 * Deletes a group and the memberships in it.
	 *
	 * @param withChildren true to delete the child groups too
	 */
	public void deleteUserGroup(DBIdent dbIdent, TransactionHandler parentHandler, UserGroup group, boolean withChildren) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			if (withChildren) {
				// Collected first, so deleting a child does not disturb the iterator.
				List<UserGroup> children = new ArrayList<UserGroup>();
				for (Iterator<UserGroup> iter = BAO.UserGroup().childGroupIterator(group); iter.hasNext();) {
					children.add(iter.next());
				}
				for (UserGroup child : children) {
					// Each subtree is deleted before its parent, deepest groups first.
					deleteUserGroup(dbIdent, tha, child, true);
				}
			}
			// A group that was never stored deletes nothing here, though its children were handled
			// above.
			final UserGroup stored = (UserGroup) database.getDBObject(tha, group);
			if (stored != null) {
				for (PamRelation relation : ManagerHelper.select(dbIdent, tha, PamRelation.class, new ManagerHelper.Condition<PamRelation>() {
					public boolean matches(PamRelation object) {
						// Memberships in this group are deleted before the group, so none points
						// to a deleted group.
						return object.getParent() != null && object.getParent().dbEquals(stored);
					}
				})) {
					database.delete(tha, relation, 0);
				}
				database.delete(tha, stored, 0);
			}
			tha.commitOnCleanup();
		}
	}

	/**
	 * @return the guids of the given groups, ordered by group path (parents before children)
	 */
	public List<String> sortUserGroupForPath(DBIdent dbIdent, TransactionHandler tha, Set<String> guids) {
		List<UserGroup> groups = new ArrayList<UserGroup>();
		// Unknown guids are dropped, so the result can be shorter than the set.
		for (String guid : guids) {
			UserGroup group = selectUserGroupByGuid(dbIdent, tha, guid);
			if (group != null) {
				groups.add(group);
			}
		}
		Collections.sort(groups, new Comparator<UserGroup>() {
			public int compare(UserGroup g1, UserGroup g2) {
				// A path sorts before every path it prefixes, so "a" comes before "a.b". A null
				// path compares as the text "null".
				return String.valueOf(g1.getPath()).compareTo(String.valueOf(g2.getPath()));
			}
		});
		List<String> result = new ArrayList<String>();
		for (UserGroup group : groups) {
			result.add(group.getGuidString());
		}
		return result;
	}

	/**
	 * Brings the memberships of a group up to date after the group path changed: memberships that
	 * name the old path (or refer to the group now at the new path) get the new path.
	 *
	 * @return the memberships of the group
	 */
	public Collection<PamRelation> updateAllUserRelations(DBIdent dbIdent, TransactionHandler parentHandler, final String oldPath, final String newPath,
	                                                      Object processInfo) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			Collection<PamRelation> result = ManagerHelper.select(dbIdent, tha, PamRelation.class, new ManagerHelper.Condition<PamRelation>() {
				public boolean matches(PamRelation object) {
					// Matches relations still naming the old path as well as those whose parent
					// now has the new path.
					return ManagerHelper.same(oldPath, object.getParentPath())
							|| (object.getParent() instanceof UserGroup && ManagerHelper.same(newPath, ((UserGroup) object.getParent()).getPath()));
				}
			});
			for (PamRelation relation : result) {
				// Only the parent path is changed; the parent link itself is left untouched.
				relation.setParentPath(newPath);
			}
			tha.commitOnCleanup();
			return result;
		}
	}
}
