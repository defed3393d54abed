package de.elvotec.dbaccess.helper;

/**
 * Keeps a log of the open transactions, so that lost ones can be reported and rolled back.
 */
public interface TransactionInfoManager {

	TransactionInfo forceTransactionInfo(Transaction transaction, String transactionName);

	/**
	 * Entries are removed by name alone, without the Transaction object.
	 */
	void removeTransactionInfo(String transactionName);

	int getTransactionLogSize();

	/**
	 * Reports old transactions and rolls back those past the timeout.
	 *
	 * @return true if a rollback was tried
	 */
	boolean logLostTransactions();
}
