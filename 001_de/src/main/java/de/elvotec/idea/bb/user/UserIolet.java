package de.elvotec.idea.bb.user;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.PageImpl;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.db.access.manager.user.UserManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.utils.UserManagerUtils;
import de.elvotec.dbaccess.utils.UserUpdateUtils;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.user.imex.ImExMetaData;
import de.elvotec.idea.bb.user.imex.ImportResult;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;

/**
 * The iolet of the user repository (alias IUSER): selects, checks, inserts, updates, deletes and
 * imports users by login for the user dynament, the API's user controller, the user import and
 * export, the user lists of the user dialogs and the parameter handler cache. An unknown login
 * is answered with the message USI0001E (SelectUser), Boolean.FALSE (ExistUser) or the message
 * of the delete (DeleteUser).
 */
public class UserIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);

	/** number of users of one page of the user lists, as the other user list pages */
	private static final int USER_LIST_PAGE_SIZE = 20;

	/** member id of the login of a user, the order of the user lists */
	private static final int USER_LOGIN = 6;

	/** The base module, as the other internal iolets of the user repository. */
	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the stored user of the login (request value) with its groups, or the message
	 *         USI0001E if there is none
	 */
	public IoletResponse doSelectUser(IoletSession session, IoletRequest request) throws Exception {
		// A null or empty login is answered with USI0001E without a database read, because
		// selectUser returns null for it.
		String login = request.getValue();
		User user = selectUser(login);
		if (user == null) {
			userLogger.debug("UserIolet.doSelectUser: unknown login={}", login);
			return new IoletResponseImpl(new Message(2, 0, "USI0001E", session.getResourceBundle().get("USI0001E")));
		}
		return new IoletResponseImpl(user);
	}

	/**
	 * @return Boolean.TRUE if a user with the login (request value) is stored, else Boolean.FALSE
	 */
	public IoletResponse doExistUser(IoletSession session, IoletRequest request) throws Exception {
		// An empty or null login gives Boolean.FALSE, never an exception.
		return new IoletResponseImpl(Boolean.valueOf(selectUser(request.getValue()) != null));
	}

	/**
	 * Stores the user (request value) with its group memberships.
	 *
	 * @return Boolean.TRUE if it is stored, else a message (e.g. the login is already taken)
	 */
	public IoletResponse doInsertUser(IoletSession session, IoletRequest request) throws Exception {
		User user = request.getValue();
		try {
			// The request's object is not stored itself; insertUser stores a replicated copy.
			insertUser(user);
		} catch (Exception ex) {
			userLogger.info("UserIolet.doInsertUser: login={} not stored", ex, user.getLogin());
			// The code is left empty and the text is the exception's toString(), so the caller
			// sees only the cause.
			return new IoletResponseImpl(new Message(2, 0, "", ex.toString()));
		}
		return new IoletResponseImpl(Boolean.TRUE);
	}

	/**
	 * Updates the stored user with the user of the request (see
	 * {@link UserUpdateUtils#doUpdateUser}).
	 */
	public IoletResponse doUpdateUser(IoletSession session, IoletRequest request) throws Exception {
		return UserUpdateUtils.doUpdateUser(session, request);
	}

	/**
	 * Deletes the user of the login (request value) with its memberships.
	 *
	 * @return Boolean.TRUE if it is deleted, else the message of the delete (USI0002I for an
	 *         unknown login)
	 */
	public IoletResponse doDeleteUser(IoletSession session, IoletRequest request) throws Exception {
		// A null message from the delete means success, and it is turned into Boolean.TRUE.
		Message message = UserUpdateUtils.deleteUser(request.getValue());
		return new IoletResponseImpl(message == null ? Boolean.TRUE : message);
	}

	/**
	 * Imports the user (request value) of a user import: a new login is inserted, a known one is
	 * updated unless the import settings ("user.imex.meta.data") keep existing users.
	 *
	 * @return the {@link ImportResult}
	 */
	public IoletResponse doImportUser(IoletSession session, IoletRequest request) throws Exception {
		User user = request.getValue();
		ImExMetaData metaData = request.getParameter("user.imex.meta.data");
		ImportResult result;
		// The checks run in this order: missing login, then unknown login (insert), then the
		// keep-existing setting, then update.
		if (user == null || user.getLogin() == null || user.getLogin().length() == 0) {
			result = new ImportResult(ImportResult.RESULT_ERROR, "no login");
		} else if (selectUser(user.getLogin()) == null) {
			try {
				insertUser(user);
				result = new ImportResult(ImportResult.RESULT_OK, "inserted");
			} catch (Exception ex) {
				userLogger.info("UserIolet.doImportUser: login={} not stored", ex, user.getLogin());
				result = new ImportResult(ImportResult.RESULT_ERROR, ex.toString());
			}
		} else if (metaData != null && metaData.isToNotImportExistingUsers()) {
			result = new ImportResult(ImportResult.RESULT_OK, "existing user not imported");
		} else {
			IoletRequest update = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUser", user);
			// Without import settings, both groups and roles are updated. With settings, each is
			// updated only when it is switched on.
			update.setParameter("user.groups.update", String.valueOf(metaData == null || metaData.isToImportUserGroups()));
			update.setParameter("user.roles.update", String.valueOf(metaData == null || metaData.isToImportRoles()));
			Object value = UserUpdateUtils.doUpdateUser(session, update).getValue();
			// A value that is not a Message, or a successful Message, counts as "updated".
			Message message = value instanceof Message ? (Message) value : null;
			if (message != null && !message.isSuccess()) {
				result = new ImportResult(ImportResult.RESULT_ERROR, message.getText());
			} else {
				result = new ImportResult(ImportResult.RESULT_OK, "updated");
			}
		}
		return new IoletResponseImpl(result);
	}

	/**
	 * One page of the users of the query (request value): the members of its group path or the
	 * users of its filter, ordered by login. With the scroll action "action" (tofirst, up, down,
	 * tolast) the page "USER_LIST_PAGE" is turned, otherwise the first page is read.
	 *
	 * @return the {@link Page} of {@link UserIdentity}
	 */
	public IoletResponse doSelectUsers2(IoletSession session, IoletRequest request) throws Exception {
		UserQuery query = request.getValue();
		String action = request.getParameter("action");
		Page<UserIdentity> page = request.getParameter("USER_LIST_PAGE");
		UserManager userManager = ManagerFactory.getUserManager();
		// The page is turned only for a PageImpl from an earlier call together with an action. An
		// unknown action returns that page unchanged, and the query is not read.
		if (page instanceof PageImpl && action != null) {
			if ("tofirst".equals(action)) {
				page = userManager.top(null, page, null);
			} else if ("up".equals(action)) {
				page = userManager.pageUp(null, page, null);
			} else if ("down".equals(action)) {
				page = userManager.pageDown(null, page, null);
			} else if ("tolast".equals(action)) {
				page = userManager.bottom(null, page, null);
			}
		} else if (query.getGroupPath() != null && query.getGroupPath().length() != 0) {
			page = userManager.listByGroup(DBIdent.RDEUSER, null, query.getPamRelationDbFilter(), USER_LIST_PAGE_SIZE, null, USER_LOGIN, true, false);
		} else {
			// The callback adds the redundant attribute conditions that getUserDbFilter() leaves
			// out.
			UserFAttrSearchCallback callback = query.isSearchWithRedundantAttributes() ? new UserFAttrSearchCallback(query) : null;
			page = userManager.list(DBIdent.RDEUSER, null, query.getUserDbFilter(), USER_LIST_PAGE_SIZE, callback, USER_LOGIN, true, false);
		}
		return new IoletResponseImpl(page);
	}

	/**
	 * The logins of all stored users in login order: at most "maxQuerySize" (if given) after the
	 * login "loginOffset" (if given), as a list, or with "useHashtable" as a map login to login.
	 */
	public IoletResponse doSelectAllUserLogins(IoletSession session, IoletRequest request) throws Exception {
		String loginOffset = request.getParameter("loginOffset");
		// If the parameter is missing or is 0 or less, the number of logins is not limited.
		int maxQuerySize = request.getParameter("maxQuerySize") == null ? 0 : request.getParameterAsInt("maxQuerySize");
		List<String> logins = new ArrayList<String>();
		Page<UserIdentity> page = ManagerFactory.getUserManager().list(DBIdent.RDEUSER, null, null, 0, null, USER_LOGIN, true, false);
		// The limit counts only the logins kept after the offset. With maxQuerySize 2 and
		// loginOffset "b", the logins a, b, c, d, e give c and d.
		for (Iterator<UserIdentity> iter = page.iterator(); iter.hasNext() && (maxQuerySize <= 0 || logins.size() < maxQuerySize);) {
			String login = iter.next().getLogin();
			// The comparison is String.compareTo, so the offset login itself is excluded, and the
			// order is by character code.
			if (loginOffset == null || login.compareTo(loginOffset) > 0) {
				logins.add(login);
			}
		}
		if (request.getParameterAsBoolean("useHashtable", false)) {
			// A LinkedHashMap keeps the login order of the list.
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
			for (String login : logins) {
				map.put(login, login);
			}
			return new IoletResponseImpl(map);
		}
		return new IoletResponseImpl((Serializable) logins);
	}

	/**
	 * @return the list of the users in the group (request value), of the users without group if
	 *         it is null
	 */
	public IoletResponse doSelectUsersInGroup(IoletSession session, IoletRequest request) throws Exception {
		UserGroup group = request.getValue();
		return new IoletResponseImpl(new ArrayList<User>(UserManagerUtils.selectUsersInGroup(DBIdent.RDEUSER, null, group)));
	}

	/**
	 * Changes all users of the query (request value) as the settings "user_update_attributes"
	 * ({@link UsersUpdateAttributes}) say: the switched-on fields, the groups, roles and
	 * attributes to add or delete; each user is stored as UpdateUser does.
	 *
	 * @return a message with the number of updated users and the logins that failed
	 */
	public IoletResponse doUpdateUsersAttributes(IoletSession session, IoletRequest request) throws Exception {
		UserQuery query = request.getValue();
		UsersUpdateAttributes update = request.getParameter("user_update_attributes");
		UserManager userManager = ManagerFactory.getUserManager();
		Page<UserIdentity> page;
		if (query.getGroupPath() != null && query.getGroupPath().length() != 0) {
			// Page size 0 is used here, not USER_LIST_PAGE_SIZE, and every user of the page is
			// iterated below.
			page = userManager.listByGroup(DBIdent.RDEUSER, null, query.getPamRelationDbFilter(), 0, null, USER_LOGIN, true, false);
		} else {
			UserFAttrSearchCallback callback = query.isSearchWithRedundantAttributes() ? new UserFAttrSearchCallback(query) : null;
			page = userManager.list(DBIdent.RDEUSER, null, query.getUserDbFilter(), 0, callback, USER_LOGIN, true, false);
		}
		int updated = 0;
		StringBuilder failed = new StringBuilder();
		for (UserIdentity identity : page) {
			// The user is read again with its groups. A login that vanished since the listing is
			// skipped and counted neither as updated nor as failed.
			User user = selectUser(identity.getLogin());
			if (user == null) {
				continue;
			}
			updateUser(user, update);
			IoletRequest userUpdate = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUser", user);
			// Groups and roles are always written here, because updateUser may have changed both.
			userUpdate.setParameter("user.groups.update", "true");
			userUpdate.setParameter("user.roles.update", "true");
			Object value = UserUpdateUtils.doUpdateUser(session, userUpdate).getValue();
			if (value instanceof Message && !((Message) value).isSuccess()) {
				// Each failed login is preceded by a space. For example, "3 users updated, failed:
				// anna bob".
				failed.append(' ').append(identity.getLogin());
			} else {
				updated++;
			}
		}
		Message message = new Message(0, 0, "", updated + " users updated" + (failed.length() == 0 ? "" : ", failed:" + failed));
		// The message is successful only when no user failed, even if none was updated.
		message.setSuccess(failed.length() == 0);
		return new IoletResponseImpl(message);
	}

	/** applies the switched-on fields and the group, role and attribute changes to the user */
	private static void updateUser(User user, UsersUpdateAttributes update) {
		update.updateUserMetaData(user);
		// Deletions run before additions, so a group, role or attribute in both lists ends up
		// present.
		for (RGAObject group : update.getDeleteGroupList()) {
			// a copy, as removing changes the groups of the user
			List<UserGroup> userGroups = IteratorUtils.toList(BAO.User().groupIterator(user));
			for (UserGroup userGroup : userGroups) {
				// The group name to delete is compared with the path of the user's group.
				if (group.getName().equals(userGroup.getPath())) {
					user.removeFromGroup(userGroup);
				}
			}
		}
		for (RGAObject group : update.getAddGroupList()) {
			// The check on the group list keeps a membership from being added twice.
			if (!BAO.User().getGroupList(user).contains(group.getName())) {
				BAO.User().addToGroup(user, BAO.UserGroup().newUserGroup(group.getName(), ""));
			}
		}
		for (RGAObject role : update.getDeleteRoleList()) {
			BAO.User().removeRole(user, role.getName());
		}
		for (RGAObject role : update.getAddRoleList()) {
			// The role check keeps a role from being added twice.
			if (!BAO.User().hasRole(user, role.getName())) {
				BAO.User().addRole(user, role.getName());
			}
		}
		for (RGAObject attr : update.getDeleteAttrList()) {
			BAO.User().removeCoaAttribute(user, attr.getName());
		}
		for (RGAObject attr : update.getAddAttrList()) {
			Attribute stored = BAO.User().getAttributeByNameNoEx(user, attr.getName());
			// For ADD on an existing attribute, one more value is added. For APPEND, the text is
			// concatenated to the current value, so "ab" plus "c" gives "abc" and a null value
			// counts as "". Otherwise the value is set, which also applies when the attribute is
			// missing.
			if (stored != null && attr.getAdditionalParam() == UsersUpdateConstants.ValueType.ADD) {
				BAO.Attribute().addValue(stored, attr.getValue());
			} else if (stored != null && attr.getAdditionalParam() == UsersUpdateConstants.ValueType.APPEND) {
				String value = BAO.Attribute().getValue(stored);
				BAO.User().setAttrValue(user, attr.getName(), (value == null ? "" : value) + attr.getValue());
			} else {
				BAO.User().setAttrValue(user, attr.getName(), attr.getValue());
			}
		}
	}

	private static User selectUser(String login) {
		// Null and empty logins never reach the database.
		if (login == null || login.length() == 0) {
			return null;
		}
		de.elvotec.dbaccess.manager.UserManager userManager = ManagerService.getUserManager();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			// The read is done in its own transaction handler, and nothing is committed here.
			tha.beginIfFirst();
			User user = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, login);
			if (user != null) {
				// Groups are resolved only for a user that was found, so callers receive the user
				// with its memberships.
				userManager.resolveUserGroupsOnRead(DBIdent.RDEUSER, tha, user);
			}
			return user;
		}
	}

	/** stores a copy of the user and its memberships (the caller's object stays as it is) */
	private static void insertUser(User user) {
		de.elvotec.dbaccess.manager.UserManager userManager = ManagerService.getUserManager();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			// The copy is changed and stored, and the caller's user keeps its groups.
			User persistentUser = DBReplicationVisitor.defaultReplicate(user);
			// bound to the stored groups of its groups' paths, no group is stored with it
			BAO.User().removeFromAllGroups(persistentUser);
			for (Iterator<UserGroup> iter = BAO.User().groupIterator(user); iter.hasNext();) {
				// Each membership is rebuilt from the group stored under the same path, not from
				// the request's group objects.
				BAO.User().addToGroupUnchecked(persistentUser, ManagerService.getUserGroupManager().selectUserGroupByPath(DBIdent.RDEUSER, tha, iter.next().getPath()));
			}
			persistentUser = userManager.insertUser(DBIdent.RDEUSER, tha, persistentUser);
			// The relations are written after the insert, which produces the persisted user they
			// refer to.
			userManager.updateUserGroupRelations(DBIdent.RDEUSER, tha, persistentUser);
			// This is reached only when every step before it succeeded.
			tha.commitOnCleanup();
		}
	}
}
