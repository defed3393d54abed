package de.elvotec.db.access.manager;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;

/**
 * The plain {@link ObjectIdentity}: database and key; optionally the database id of the object.
 *
 * @param <T> the type of the identified object
 */
public class ObjectIdentityImpl<T> implements ObjectIdentity {
	private static final long serialVersionUID = 1L;

	private DBIdent dbIdent;
	private Object key;
	private Object databaseId;

	/**
	 * Leaves database and key null; such identities are equal only to others of the same class
	 * that are also empty.
	 */
	public ObjectIdentityImpl() {
	}

	public ObjectIdentityImpl(DBIdent dbIdent, Object key) {
		this.dbIdent = dbIdent;
		this.key = key;
	}

	public ObjectIdentityImpl(DBIdent dbIdent, Object key, Object databaseId) {
		this(dbIdent, key);
		this.databaseId = databaseId;
	}

	/**
	 * @return the identity of a stored object, keyed by its database id
	 */
	public static <T extends DAO> ObjectIdentityImpl<T> of(T dao) {
		// The key is the database id, so equal identities mean the same stored object in the same
		// database.
		return new ObjectIdentityImpl<T>(dao.getDbIdent(), dao.getDatabaseId(), dao.getDatabaseId());
	}

	public DBIdent getDbIdent() {
		return dbIdent;
	}

	public void setDbIdent(DBIdent dbIdent) {
		this.dbIdent = dbIdent;
	}

	public Object getKey() {
		return key;
	}

	protected void setKey(Object key) {
		this.key = key;
	}

	/**
	 * @return the database id of the object, null if not known
	 */
	public Object getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(Object databaseId) {
		this.databaseId = databaseId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// The class must match exactly: a TagIdentity never equals a plain ObjectIdentityImpl with
		// the same database and key.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		ObjectIdentityImpl<?> other = (ObjectIdentityImpl<?>) obj;
		// databaseId is not compared, so identities that differ only in it are equal; hashCode
		// uses the same two fields.
		return equal(dbIdent, other.dbIdent) && equal(key, other.key);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return (dbIdent == null ? 0 : dbIdent.hashCode()) * 31 + (key == null ? 0 : key.hashCode());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + dbIdent + ", " + key + ")";
	}
}
