package de.elvotec.dbsupport.jdo.helper;

import de.elvotec.dbaccess.helper.TransactionImpl;

/**
 * Transaction statistics of the store.
 */
public final class TransactionInfoBean {

	/**
	 * Only static access; the counters are kept by TransactionImpl, and this class holds no state
	 * of its own.
	 */
	private TransactionInfoBean() {
	}

	/**
	 * @return the number of transactions ended since start
	 */
	public static long getTotalClosedTransactions() {
		return TransactionImpl.getCounterTransactionsEnd();
	}

	/**
	 * @return the number of transactions begun since start
	 */
	public static long getTotalNewTransactions() {
		return TransactionImpl.getCounterTransactionsBegin();
	}
}
