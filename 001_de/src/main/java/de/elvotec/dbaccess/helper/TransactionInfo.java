/*
 * Records one open transaction with its name, the time it was logged in epoch milliseconds, and a
 * Throwable whose stack trace shows where it began; the status text falls back to "unknown" when
 * no transaction object was given.
 */
package de.elvotec.dbaccess.helper;

/**
 * The log entry of an open transaction.
 */
public class TransactionInfo {
	private final Transaction transaction;
	private final String transactionName;
	private final long creationtime;
	private final Throwable trace;

	public TransactionInfo(Transaction transaction, String transactionName) {
		this.transaction = transaction;
		this.transactionName = transactionName;
		this.creationtime = System.currentTimeMillis();
		// The Throwable is never thrown here; creating it captures the stack of whoever builds
		// this entry, which getTrace later exposes.
		this.trace = new Throwable("transaction " + transactionName + " begun here");
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public long getCreationtime() {
		return creationtime;
	}

	/**
	 * @return the stack trace of the begin of the transaction
	 */
	public Throwable getTrace() {
		return trace;
	}

	public String getStatusString() {
		return transaction == null ? "unknown" : transaction.getStatusString();
	}
}
