/*
 * Looks up users by login and keeps their group memberships in step as PamRelation rows, each with
 * a group as parent and a user as child. Each method that changes stored data opens a transaction
 * handler under the caller's handler, calls beginIfFirst, does its work and reaches
 * commitOnCleanup only when nothing threw. Lookups go through ManagerHelper with an in-memory
 * condition whose matches method is checked for each candidate. updateUserGroupRelations writes
 * memberships from the user object's groups, and resolveUserGroupsOnRead copies stored memberships
 * back onto a user object.
 */
package de.elvotec.dbaccess.manager;

import de.elvotec.db.access.manager.NonUniqueException;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOHelper;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.query.QueryResultImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.pam.PamRelation;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroupBao;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.user.UserQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stores and finds users (by login) and keeps their group memberships: a membership is stored as
 * a {@link PamRelation} with the group as parent and the user as child.
 */
public class UserManager extends ConfigurationManager {
	/** relation type (member 0 of PamRelation) of a user's membership in a group */
	public static final long RELATION_USER_IN_GROUP = 1L;

	/**
	 * A null login returns null without a query; otherwise the result is the first user whose
	 * login equals it exactly, case included.
	 */
	public User selectUserByLogin(DBIdent dbIdent, TransactionHandler tha, final String login) {
		if (login == null) {
			return null;
		}
		return ManagerHelper.selectFirst(dbIdent, tha, User.class, new ManagerHelper.Condition<User>() {
			public boolean matches(User user) {
				return login.equals(user.getLogin());
			}
		});
	}

	/**
	 * Existence is judged by login only, and a null user never exists.
	 */
	public boolean isUserExistent(DBIdent dbIdent, TransactionHandler tha, User user) {
		return user != null && selectUserByLogin(dbIdent, tha, user.getLogin()) != null;
	}

	/**
	 * Stores a new user.
	 *
	 * @throws NonUniqueException if another user has the login
	 */
	public User insertUser(DBIdent dbIdent, TransactionHandler parentHandler, User user) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			// Only a different stored user with the same login is a conflict; storing the same
			// user again goes on to makePersistent.
			User stored = selectUserByLogin(dbIdent, tha, user.getLogin());
			if (stored != null && !stored.dbEquals(user)) {
				throw new NonUniqueException(new UserIdentity(user.getLogin()));
			}
			// The caller gets the object makePersistent returns, not necessarily the one passed
			// in.
			User result = (User) ManagerHelper.getDatabase(dbIdent, tha).makePersistent(tha, user, 0);
			tha.commitOnCleanup();
			return result;
		}
	}

	/**
	 * Deletes the user of the login with its memberships; an unknown login is ignored.
	 */
	public void deleteUser(DBIdent dbIdent, TransactionHandler parentHandler, String login) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			User stored = selectUserByLogin(dbIdent, tha, login);
			if (stored != null) {
				Database database = ManagerHelper.getDatabase(dbIdent, tha);
				// Memberships are deleted before the user, so no relation is left with a deleted
				// child.
				for (PamRelation relation : relationsOf(dbIdent, tha, stored)) {
					database.delete(tha, relation, 0);
				}
				database.delete(tha, stored, 0);
			}
			tha.commitOnCleanup();
		}
	}

	private List<PamRelation> relationsOf(DBIdent dbIdent, TransactionHandler tha, final User user) {
		// Matches every relation whose child is the user, whatever its relation type.
		return ManagerHelper.select(dbIdent, tha, PamRelation.class, new ManagerHelper.Condition<PamRelation>() {
			public boolean matches(PamRelation relation) {
				return relation.getChild() != null && relation.getChild().dbEquals(user);
			}
		});
	}

	/**
	 * Makes the stored memberships of the user match the groups the user has.
	 */
	public void updateUserGroupRelations(DBIdent dbIdent, TransactionHandler parentHandler, User user) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			// The user is found by its database identity first, and by login as a fallback.
			User stored = (User) database.getDBObject(tha, user);
			if (stored == null) {
				stored = selectUserByLogin(dbIdent, tha, user.getLogin());
			}
			if (stored != null) {
				UserGroupManager groupManager = ManagerService.getUserGroupManager();
				List<UserGroup> groups = new ArrayList<UserGroup>();
				for (Iterator<UserGroup> iter = BAO.User().groupIterator(user); iter.hasNext();) {
					UserGroup group = iter.next();
					// Groups are matched to stored ones by path; a null group or one with no
					// stored counterpart is dropped.
					UserGroup storedGroup = group == null ? null : groupManager.selectUserGroupByPath(dbIdent, tha, group.getPath());
					if (storedGroup != null) {
						groups.add(storedGroup);
					}
				}
				// Each stored relation uses up at most one wanted group; relations left without
				// one, including a second relation to the same group, are deleted, and the groups
				// still missing get new relations. Example: groups A and B with relations to A and
				// C deletes C and creates B.
				List<UserGroup> missing = new ArrayList<UserGroup>(groups);
				for (PamRelation relation : relationsOf(dbIdent, tha, stored)) {
					boolean wanted = false;
					for (Iterator<UserGroup> iter = missing.iterator(); iter.hasNext();) {
						if (relation.getParent() != null && relation.getParent().dbEquals(iter.next())) {
							iter.remove();
							wanted = true;
							break;
						}
					}
					if (!wanted) {
						database.delete(tha, relation, 0);
					}
				}
				for (UserGroup group : missing) {
					PamRelation relation = (PamRelation) DAOHelper.newDAO(DAOHelper.getDaoClassId(PamRelation.class));
					relation.setType(RELATION_USER_IN_GROUP);
					relation.setParentPath(group.getPath());
					// Parent path and child key copy the group's path and the stored user's login
					// alongside the object links.
					relation.setChildKey(stored.getLogin());
					relation.setParent(group);
					relation.setChild(stored);
					database.makePersistent(tha, relation, 0);
				}
			}
			tha.commitOnCleanup();
		}
	}

	/**
	 * Gives the user the groups its stored memberships name.
	 */
	public void resolveUserGroupsOnRead(DBIdent dbIdent, TransactionHandler parentHandler, User user) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			// Only relations whose parent is a UserGroup count; groups the user already has are
			// skipped, and no group is removed.
			for (PamRelation relation : relationsOf(dbIdent, tha, user)) {
				if (relation.getParent() instanceof UserGroup) {
					UserGroup group = (UserGroup) relation.getParent();
					if (!BAO.User().isInGroup(user, group)) {
						BAO.User().addToGroupUnchecked(user, group);
					}
				}
			}
		}
	}

	/**
	 * Removes the membership of the user in the group.
	 */
	public void removeUserGroupRelation(DBIdent dbIdent, TransactionHandler parentHandler, User user, UserGroup group) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			for (PamRelation relation : relationsOf(dbIdent, tha, user)) {
				// Every relation from the user to this group is deleted, not only the first.
				if (relation.getParent() != null && relation.getParent().dbEquals(group)) {
					database.delete(tha, relation, 0);
				}
			}
			// The user object loses the group even when no stored relation was found.
			BAO.User().removeParentGroup(user, group);
			tha.commitOnCleanup();
		}
	}

	/**
	 * @return the users whose attribute of the path has the given value
	 */
	public QueryResult<User> listUserByAttribute(DBIdent dbIdent, TransactionHandler tha, final String path, final String value) {
		// All users are loaded and filtered by the value of the attribute at the path; a null
		// value matches no user.
		List<User> users = ManagerHelper.select(dbIdent, tha, User.class, new ManagerHelper.Condition<User>() {
			public boolean matches(User user) {
				Attribute attr = BAO.User().getAttributeByNameNoEx(user, path);
				return attr != null && value != null && value.equals(BAO.Attribute().getValue(attr));
			}
		});
		return new QueryResultImpl<User>(users, "users with " + path + "=" + value);
	}

	/**
	 * @param withGroups true to resolve the groups of the user before the check
	 * @return true if the user fulfils the user filter of the query
	 */
	public boolean userFitsFilter(User user, UserQuery userQuery, boolean withGroups) {
		// Groups are resolved first only when asked and when the user has a database identity,
		// with no parent handler.
		if (withGroups && user.getDbIdent() != null) {
			resolveUserGroupsOnRead(user.getDbIdent(), null, user);
		}
		// A null or empty group path skips the group test; otherwise a group fits if its path
		// equals the query path, starts with the query path plus PATH_SEPARATOR, or matches the
		// query path as a text filter.
		if (userQuery.getGroupPath() != null && userQuery.getGroupPath().length() > 0) {
			boolean inGroup = false;
			for (Iterator<UserGroup> iter = BAO.User().groupIterator(user); iter.hasNext();) {
				UserGroup group = iter.next();
				if (group != null && group.getPath() != null && (group.getPath().equals(userQuery.getGroupPath())
						|| group.getPath().startsWith(userQuery.getGroupPath() + UserGroupBao.PATH_SEPARATOR)
						|| FilterImpl.matches(UserQuery.text(FilterImpl.path(null), userQuery.getGroupPath(), false), group.getPath(), null))) {
					inGroup = true;
					break;
				}
			}
			if (!inGroup) {
				return false;
			}
		}
		// A user in a fitting group must still pass the query's user filter.
		return FilterImpl.matches(userQuery.getUserDbFilter(), user, null);
	}
}
