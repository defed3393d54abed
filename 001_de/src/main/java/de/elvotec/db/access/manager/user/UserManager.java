/*
 * Lists users in pages, either through the base manager's paging over logins or, for group
 * members, by loading every membership a filter selects and paging the distinct member users in
 * memory. Single-user lookups and attribute queries go through to the user manager obtained from
 * ManagerService. listByGroup packs a page and a start index under OP_LIST_BY_GROUP, which
 * delegateOp fills; with fromBottom it then moves to the last page.
 */
package de.elvotec.db.access.manager.user;

import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.ManagerEnum;
import de.elvotec.db.access.manager.ManagerImpl;
import de.elvotec.db.access.manager.ObjectQuery;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.PageImpl;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.idea.bb.pam.PamRelation;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists users in pages (all users, or the members of groups through their memberships) and reads
 * them by identity.
 */
public class UserManager extends ManagerImpl<UserIdentity, User> implements de.elvotec.db.access.manager.Manager {
	public static final int USER_CLASS_ID = 69;
	/**
	 * Class id of memberships, queried by countRelation and by the group listing in delegateOp.
	 */
	public static final int PAM_RELATION_CLASS_ID = 1;
	public static final int MEMBER_LOGIN = 6;
	/**
	 * Operation id that routes listByGroup's work to its branch in delegateOp.
	 */
	public static final int OP_LIST_BY_GROUP = 2001;

	private de.elvotec.dbaccess.manager.UserManager users() {
		return ManagerService.getUserManager();
	}

	public User selectUserByLogin(DBIdent dbIdent, TransactionHandler tha, String login) {
		return users().selectUserByLogin(dbIdent, tha, login);
	}

	public void resolveUserGroupsOnRead(DBIdent dbIdent, TransactionHandler tha, User user) {
		users().resolveUserGroupsOnRead(dbIdent, tha, user);
	}

	public void removeUserGroupRelation(DBIdent dbIdent, TransactionHandler tha, User user, UserGroup group) {
		users().removeUserGroupRelation(dbIdent, tha, user, group);
	}

	public QueryResult<User> listUserByAttribute(DBIdent dbIdent, TransactionHandler tha, String path, String value) {
		return users().listUserByAttribute(dbIdent, tha, path, value);
	}

	/**
	 * @return the user whose attribute of the path has the value, null if none or several
	 */
	public User readUserByAttribute(DBIdent dbIdent, TransactionHandler tha, String path, String value) {
		try (QueryResult<User> result = listUserByAttribute(dbIdent, tha, path, value)) {
			// Exactly one hit is required: zero and several matches both give null, and the result
			// is closed on either path.
			return result.size() == 1 ? result.next() : null;
		}
	}

	/**
	 * Lists the users that are members by the memberships the filter selects.
	 *
	 * @param relationFilter a filter on the memberships (PamRelation)
	 */
	public Page<UserIdentity> listByGroup(DBIdent dbIdent, TransactionHandler tha, Filter relationFilter, int pageSize, ManagerCallback callback) {
		// Default order: ascending by login, starting from the top page.
		return listByGroup(dbIdent, tha, relationFilter, pageSize, callback, MEMBER_LOGIN, true, false);
	}

	public Page<UserIdentity> listByGroup(DBIdent dbIdent, TransactionHandler tha, Filter relationFilter, int pageSize, ManagerCallback callback,
	                                      int orderMember, boolean ascending, boolean fromBottom) {
		PageImpl<UserIdentity> page = new PageImpl<UserIdentity>(dbIdent, relationFilter, pageSize, orderMember, ascending);
		// Start index 0 asks delegateOp for the first page.
		PageImpl<UserIdentity> result = transactionalOp(callback, dbIdent, tha, OP_LIST_BY_GROUP, new Object[] {page, Integer.valueOf(0)});
		// Only when entries lie below is bottom called; a page already holding the end is returned
		// as is.
		if (fromBottom && result.moreDown()) {
			result = bottom(tha, result, callback);
		}
		return result;
	}

	/**
	 * @return the number of memberships the filter selects
	 */
	public int countRelation(DBIdent dbIdent, TransactionHandler tha, Filter relationFilter) {
		Query query = new QueryImpl(PAM_RELATION_CLASS_ID);
		query.setFilter(relationFilter);
		// Counts memberships, not distinct users: a user selected through two memberships counts
		// twice, while listByGroup lists that user once.
		return getDatabaseOf(dbIdent, tha).count(tha, query);
	}

	private de.elvotec.dbaccess.helper.Database getDatabaseOf(DBIdent dbIdent, TransactionHandler tha) {
		return de.elvotec.dbaccess.manager.ManagerHelper.getDatabase(dbIdent, tha);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <T> T delegateOp(ManagerCallback callback, TransactionHandler tha, int opId, Object[] params) {
		if (opId == OP_LIST_BY_GROUP) {
			PageImpl<UserIdentity> page = (PageImpl<UserIdentity>) params[0];
			// A negative start index returns the page unchanged, without running the query.
			if (params.length > 1 && ((Integer) params[1]).intValue() < 0) {
				return (T) page;
			}
			Query query = new QueryImpl(PAM_RELATION_CLASS_ID);
			query.setFilter(page.getFilter());
			// Keyed by database id so a user reached through several memberships appears once;
			// LinkedHashMap keeps first-seen order until the sort.
			Map<Object, User> members = new LinkedHashMap<Object, User>();
			try (QueryResult<Object> result = getDatabase(tha).executeQuery(tha, query, null, 0)) {
				for (Object found : result) {
					// Results that are not memberships, and memberships without a child user, are
					// skipped.
					User user = found instanceof PamRelation ? ((PamRelation) found).getChild() : null;
					if (user != null) {
						members.put(user.getDatabaseId(), user);
					}
				}
			}
			List<UserIdentity> all = new ArrayList<UserIdentity>();
			for (User user : members.values()) {
				all.add(UserIdentity.newInstance(user));
			}
			final boolean ascending = page.isAscending();
			java.util.Collections.sort(all, new java.util.Comparator<UserIdentity>() {
				public int compare(UserIdentity u1, UserIdentity u2) {
					// String.valueOf turns a null login into the text "null", so comparing never
					// fails on null; descending order just negates the result.
					int result = String.valueOf(u1.getLogin()).compareTo(String.valueOf(u2.getLogin()));
					return ascending ? result : -result;
				}
			});
			int first = ((Integer) params[1]).intValue();
			// Start is clamped into 0..size, and a page size of 0 or less takes everything from
			// start; e.g. 25 users, start 20, size 10 give users 20 to 24.
			int start = Math.max(0, Math.min(first, all.size()));
			int end = page.getPageSize() > 0 ? Math.min(all.size(), start + page.getPageSize()) : all.size();
			// The copy detaches the page from the full list; start and the total count tell the
			// page where it sits in the whole.
			page.setEntries(new ArrayList<UserIdentity>(all.subList(start, end)), start, all.size());
			return (T) page;
		}
		return super.delegateOp(callback, tha, opId, params);
	}

	@Override
	protected User opRead(ManagerCallback callback, TransactionHandler tha, UserIdentity oid) {
		// Reads from the handler's database, not from any database recorded in the identity.
		return selectUserByLogin(tha.getDBIdent(), tha, oid.getLogin());
	}

	@Override
	protected int getDaoClassId() {
		return USER_CLASS_ID;
	}

	@Override
	protected ManagerEnum getManagerId() {
		return ManagerEnum.USER_MANAGER;
	}

	@Override
	protected Object getOffset(UserIdentity oid) {
		return oid.getLogin();
	}

	@Override
	protected FieldRef getMemberIdForPaging() {
		return new Field(MEMBER_LOGIN);
	}

	@Override
	protected Filter createFilter(ObjectQuery query) {
		return null;
	}

	@Override
	protected UserIdentity createOid(DBIdent dbIdent, User dao) {
		return UserIdentity.newInstance(dao);
	}

	@Override
	protected de.elvotec.db.access.manager.ObjectIdentity toIdentity(DBIdent dbIdent, Object value) {
		// A user object becomes a full identity; any other value is taken as a login, so null
		// becomes the login "null".
		return value instanceof DAO ? UserIdentity.newInstance((User) value) : new UserIdentity(String.valueOf(value));
	}
}
