package de.elvotec.db.access.manager;

import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;

/**
 * Hooks into the operations of a manager.
 */
public interface ManagerCallback {

	/**
	 * Called with the handler an operation runs in, before it starts.
	 */
	void setTransactionHandler(TransactionHandler tha);

	/**
	 * Lets the caller change a query an operation is about to run.
	 */
	void updateQuery(Query query, int opId, Object... params);

	/**
	 * Called after the operation with its failure, or null. A failure given to a callback is not
	 * thrown to the caller.
	 */
	void afterOperation(Throwable ex);
}
