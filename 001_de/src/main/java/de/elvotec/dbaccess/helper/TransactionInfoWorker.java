/*
 * Runs the check for lost transactions as a repeating background worker: each pass asks the
 * manager to report and roll back lost transactions, and the manager's answer, true when a
 * rollback was tried, marks the pass as processed.
 */
package de.elvotec.dbaccess.helper;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Checks the transaction log every few minutes for lost transactions.
 */
public class TransactionInfoWorker extends DefaultWorker {
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.DATABASETRANSACTIONS);
	private final TransactionInfoManager manager;

	public TransactionInfoWorker(TransactionInfoManager manager) {
		this.manager = manager;
	}

	public String getThreadName() {
		return "TransactionInfo-Checker";
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public long getSleepingTime() {
		// 5 * 60 * 1000 is 300000, five minutes when read as milliseconds; the product is computed
		// in int and widened, far below overflow.
		return 5 * 60 * 1000;
	}

	@Override
	public void process(WorkerProcessContext context) {
		context.setProcessed(manager.logLostTransactions());
	}
}
