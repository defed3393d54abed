/*
 * Finds content groups by checking stored groups for an exact path match, and creates missing
 * groups together with their missing ancestors by recursing up the path. forceContentGroup and
 * insertContentGroupNoTs each open a transaction handler nested in the caller's, begin it if it is
 * the first, and ask for a commit on cleanup only after their work succeeds. Both use the private
 * normalize and force within that one handler. The overridden hooks give the base manager its
 * class and manager ids, and make paging order and resume on the group path.
 */
package de.elvotec.db.access.manager.project.content.group;

import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.ManagerEnum;
import de.elvotec.db.access.manager.ManagerImpl;
import de.elvotec.db.access.manager.ObjectQuery;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;

/**
 * Stores and finds content groups by path (group names separated by '/').
 */
public class ContentGroupManager extends ManagerImpl<ContentGroupIdentity, ContentGroup> implements de.elvotec.db.access.manager.Manager {
	public static final int CONTENT_GROUP_CLASS_ID = 41;
	/**
	 * Member number of the path field; paging orders on it, and getOffset resumes at the matching
	 * path value.
	 */
	public static final int MEMBER_PATH = 4;

	/**
	 * @return the stored group of the path, null if none
	 */
	public ContentGroup readContentGroup(DBIdent dbIdent, TransactionHandler tha, final String path) {
		// Returns the first stored group whose path equals the argument exactly; a null path
		// matches nothing and yields null, and no trimming happens here, so callers pass
		// normalized paths.
		return ManagerHelper.selectFirst(dbIdent, tha, ContentGroup.class, new ManagerHelper.Condition<ContentGroup>() {
			public boolean matches(ContentGroup group) {
				return path != null && path.equals(group.getPath());
			}
		});
	}

	public ContentGroup readContentGroup(TransactionHandler tha, ContentGroupIdentity oid, ManagerCallback callback) {
		// The identity's own database wins; the handler's database is used only when the identity
		// carries none.
		return readContentGroup(oid.getDbIdent() != null ? oid.getDbIdent() : tha.getDBIdent(), tha, oid.getPath());
	}

	/**
	 * @return the stored group of the path; it is created (with its missing parents) if needed
	 */
	public ContentGroup forceContentGroup(DBIdent dbIdent, TransactionHandler parentHandler, String path, ManagerCallback callback) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			ContentGroup result = force(dbIdent, tha, normalize(path));
			// Reached only if force returned normally, so a failure closes the handler without
			// this commit request.
			tha.commitOnCleanup();
			return result;
		}
	}

	private static String normalize(String path) {
		// Null becomes the empty path, whitespace is trimmed and trailing slashes are dropped, but
		// a lone "/" is kept by the length check; e.g. " a/b// " gives "a/b".
		String result = path == null ? "" : path.trim();
		while (result.endsWith("/") && result.length() > 1) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	private ContentGroup force(DBIdent dbIdent, TransactionHandler tha, String path) {
		ContentGroup result = readContentGroup(dbIdent, tha, path);
		if (result == null) {
			int slash = path.lastIndexOf('/');
			// Recursion climbs toward the root: "a/b/c" forces "a/b", which forces "a"; "a" has no
			// slash (index -1) and a leading slash has index 0, so both get a null parent.
			ContentGroup parent = slash > 0 ? force(dbIdent, tha, path.substring(0, slash)) : null;
			// The name is the last segment only (substring after the slash, so a leading slash is
			// dropped); the full path is set separately.
			result = BAO.ContentGroup().newContentGroup(path.substring(slash + 1), null);
			result.setParent(parent);
			BAO.ContentGroup().setPath(result, path);
			// The persisted instance is returned and used as parent by the recursive caller, so
			// children link to the stored object.
			result = (ContentGroup) ManagerHelper.getDatabase(dbIdent, tha).makePersistent(tha, result, 0);
		}
		return result;
	}

	/**
	 * Stores a group (linked to its stored parent) without changing its time stamps.
	 *
	 * @param createParents true to create missing parent groups
	 * @param overwrite true to replace a stored group of the same path
	 */
	public ContentGroup insertContentGroupNoTs(DBIdent dbIdent, TransactionHandler parentHandler, ContentGroup group, boolean createParents,
	                                           boolean overwrite, ManagerCallback callback) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			// The normalized path is used only for the lookups; the group's own path value is not
			// rewritten.
			String path = normalize(group.getPath());
			ContentGroup stored = readContentGroup(dbIdent, tha, path);
			// A stored group of the same path that is a different database object is a conflict;
			// storing the same object again passes the check.
			if (stored != null && !stored.dbEquals(group)) {
				if (!overwrite) {
					throw new de.elvotec.db.access.manager.NonUniqueException(new ContentGroupIdentity(dbIdent, path));
				}
				// With overwrite set, the old group is deleted before the new one is stored,
				// inside the same handler.
				database.delete(tha, stored, 0);
			}
			int slash = path.lastIndexOf('/');
			if (slash > 0) {
				String parentPath = path.substring(0, slash);
				// Without createParents a missing parent reads as null, so the group is stored
				// unlinked; a top-level path keeps whatever parent the group already had.
				ContentGroup parent = createParents ? force(dbIdent, tha, parentPath) : readContentGroup(dbIdent, tha, parentPath);
				group.setParent(parent);
			}
			ContentGroup result = (ContentGroup) database.makePersistent(tha, group, 0);
			tha.commitOnCleanup();
			return result;
		}
	}

	@Override
	protected int getDaoClassId() {
		return CONTENT_GROUP_CLASS_ID;
	}

	@Override
	protected ManagerEnum getManagerId() {
		return ManagerEnum.CONTENT_GROUP_MANAGER;
	}

	@Override
	protected Object getOffset(ContentGroupIdentity oid) {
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
	protected ContentGroupIdentity createOid(DBIdent dbIdent, ContentGroup dao) {
		ContentGroupIdentity result = new ContentGroupIdentity(dbIdent, dao.getPath());
		// The database id is copied so the identity points at the stored row as well as naming its
		// path.
		result.setDatabaseId(dao.getDatabaseId());
		return result;
	}

	@Override
	protected ContentGroup opRead(ManagerCallback callback, TransactionHandler tha, ContentGroupIdentity oid) {
		return readContentGroup(tha, oid, callback);
	}
}
