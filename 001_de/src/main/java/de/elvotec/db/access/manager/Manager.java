package de.elvotec.db.access.manager;

/**
 * Marker of the managers handed out by {@link ManagerFactory}.
 */
public interface Manager {

	/**
	 * @param callback a ManagerCallback, a session or null
	 * @return the stored object of the identity, null if there is none
	 */
	Object read(de.elvotec.dbaccess.helper.TransactionHandler tha, ObjectIdentity oid, Object callback);
}
