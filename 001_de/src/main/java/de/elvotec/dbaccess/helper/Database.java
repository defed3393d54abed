package de.elvotec.dbaccess.helper;

import de.elvotec.dbaccess.helper.listener.DatabaseListener;
import de.elvotec.dbaccess.helper.query.QueryResult;

import java.util.Properties;

/**
 * One open logical database (see {@link DBIdent}).
 * <p>
 * The data methods take the transaction handler to work in; a handler without an open
 * transaction is begun, a null handler means a transaction of its own that ends (and commits
 * changes) before the method returns. The visit group arguments are accepted for compatibility
 * and do not change the result.
 */
public interface Database {

	DBIdent getDBIdent();

	/**
	 * @return the project id of a project database, else null
	 */
	String getProjectId();

	/**
	 * TransactionHandlerImpl.beginIfFirst fetches a closed database again from the database
	 * service before it begins a transaction.
	 */
	boolean isClosed();

	/**
	 * @param force close even if transactions are open
	 * @param timeout milliseconds to wait for open transactions
	 */
	void close(boolean force, long timeout);

	void addListener(DatabaseListener listener);

	void removeListener(DatabaseListener listener);

	DatabaseInformations getDatabaseInformations();

	Properties getDatabaseRuntimeProperties();

	TransactionHandler newTransactionHandler();

	/**
	 * The handler joins the parent's open transaction when both work on the same database, and
	 * then leaves commit and rollback to the parent.
	 */
	TransactionHandler newTransactionHandler(TransactionHandler parentHandler);

	/**
	 * @return a new, not yet begun transaction
	 */
	Transaction newTransaction(String name);

	Query newDaoQuery(int daoClassId);

	/**
	 * @param params null, one parameter value, or an Object[] of them
	 * @return the first object (or projected value) found, null if none
	 */
	<T> T getFirst(TransactionHandler tha, Query query, Object params, int visitGroup);

	<T> QueryResult<T> executeQuery(TransactionHandler tha, Query query, Object params, int visitGroup);

	<T> QueryResult<T> getAll(TransactionHandler tha, int daoClassId, int visitGroup);

	int count(TransactionHandler tha, Query query);

	/**
	 * Makes the object (and the new objects reachable from it) persistent.
	 *
	 * @return the object as managed by the transaction
	 */
	DAO makePersistent(TransactionHandler tha, DAO dao, int visitGroup);

	/**
	 * The row goes when the transaction commits; with a null handler that is before the method
	 * returns.
	 */
	void delete(TransactionHandler tha, DAO dao, int visitGroup);

	/**
	 * @return the stored object with the same database id as the given one, null if none
	 */
	DAO getDBObject(TransactionHandler tha, DAO dao);

	/**
	 * @return the stored object of the database id, null if none
	 */
	DAO getObjectById(TransactionHandler tha, long oid);
}
