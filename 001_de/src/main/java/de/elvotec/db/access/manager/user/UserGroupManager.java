/*
 * Pages through user groups and reads single groups by path or by parent path and name, passing
 * each lookup on to the user group manager obtained from ManagerService. The base manager drives
 * paging through the hooks below: the path member is the order key and the identity's path the
 * resume point. Each listed group becomes a UserGroupIdentity filled with its name and attribute
 * values.
 */
package de.elvotec.db.access.manager.user;

import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.ManagerEnum;
import de.elvotec.db.access.manager.ManagerImpl;
import de.elvotec.db.access.manager.ObjectQuery;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;

/**
 * Lists user groups in pages and finds them by path or name.
 */
public class UserGroupManager extends ManagerImpl<UserGroupIdentity, UserGroup> implements de.elvotec.db.access.manager.Manager {
	public static final int USER_GROUP_CLASS_ID = 32;
	public static final int MEMBER_PATH = 4;

	public UserGroup selectUserGroupByName(DBIdent dbIdent, TransactionHandler tha, String[] parentPath, String name) {
		return ManagerService.getUserGroupManager().selectUserGroupByName(dbIdent, tha, parentPath, name);
	}

	public UserGroup selectUserGroupByPath(DBIdent dbIdent, TransactionHandler tha, String path) {
		return ManagerService.getUserGroupManager().selectUserGroupByPath(dbIdent, tha, path);
	}

	@Override
	protected UserGroup opRead(ManagerCallback callback, TransactionHandler tha, UserGroupIdentity oid) {
		// Reads from the handler's database, not from any database recorded in the identity.
		return selectUserGroupByPath(tha.getDBIdent(), tha, oid.getPath());
	}

	@Override
	protected int getDaoClassId() {
		return USER_GROUP_CLASS_ID;
	}

	@Override
	protected ManagerEnum getManagerId() {
		return ManagerEnum.USER_GROUP_MANAGER;
	}

	@Override
	protected Object getOffset(UserGroupIdentity oid) {
		// The resume point is the path, matching the member used for paging order.
		return oid.getPath();
	}

	@Override
	protected FieldRef getMemberIdForPaging() {
		return new Field(MEMBER_PATH);
	}

	@Override
	protected Filter createFilter(ObjectQuery query) {
		return null;
	}

	@Override
	protected UserGroupIdentity createOid(DBIdent dbIdent, UserGroup dao) {
		// Identities are built with name and attributes filled, so every listed group also has its
		// attributes walked.
		return UserGroupIdentity.newInstance(dbIdent, dao);
	}
}
