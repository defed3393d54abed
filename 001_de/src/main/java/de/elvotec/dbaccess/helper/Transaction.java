package de.elvotec.dbaccess.helper;

import java.sql.Connection;

/**
 * One database transaction on one {@link DBIdent}. Objects read or made persistent in the
 * transaction are managed by it: on commit their changes are written.
 */
public interface Transaction {

	DBIdent getDBIdent();

	String getName();

	/**
	 * In TransactionImpl, a second begin on an active transaction throws.
	 */
	void begin();

	/**
	 * Flushes first and rolls back on any failure. Either way the transaction ends and lets go of
	 * its objects.
	 */
	void commit();

	/**
	 * Does nothing on a transaction that is not active.
	 */
	void rollback();

	/**
	 * True from begin until a commit or rollback ends it; a failed commit also ends it.
	 */
	boolean isActive();

	/**
	 * @return "new", "active", "committed" or "rolled back"
	 */
	String getStatusString();

	/**
	 * @return the JDBC connection of the transaction (only while active)
	 */
	Connection getConnection();

	/**
	 * Makes the object (and every new object reachable from it) persistent in this transaction.
	 *
	 * @return the object managed by this transaction for the same database id
	 */
	DAO makePersistent(DAO dao);

	/**
	 * Deletes the object when the transaction commits.
	 */
	void deletePersistent(DAO dao);

	/**
	 * @return the object with the given database id, null if there is none
	 */
	DAO getObjectById(long oid);

	/**
	 * @return the object managed by this transaction with the same database id as the given one,
	 * null for a new object or one that no longer exists
	 */
	DAO getManaged(DAO dao);

	/**
	 * @return the objects (or projected values) the query finds
	 */
	java.util.List<Object> execute(Query query, Object params);

	/**
	 * Takes the object and the objects it references out of this transaction; later changes of
	 * them are not written.
	 */
	void detach(DAO dao);

	/**
	 * Writes all changes of managed objects to the database without committing.
	 */
	void flush();
}
