package de.elvotec.db.access.manager;

import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;

/**
 * A {@link ManagerCallback} that does nothing; subclasses override what they need.
 */
public class ManagerCallbackAdapter implements ManagerCallback {

	public void setTransactionHandler(TransactionHandler tha) {
	}

	public void updateQuery(Query query, int opId, Object... params) {
	}

	/**
	 * Ignoring the failure here drops it, since a failure given to a callback is not thrown to the
	 * caller.
	 */
	public void afterOperation(Throwable ex) {
	}
}
