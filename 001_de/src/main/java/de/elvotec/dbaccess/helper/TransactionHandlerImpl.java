/*
 * Runs one unit of work either in a transaction it opens itself or in an active one of a parent
 * handler on the same database; owner records which. cleanup commits or rolls back only an owned
 * transaction, keeps a commit failure instead of throwing it, and always releases the locks
 * recorded by lock. The lock and URN services are static and set from outside; without a lock
 * service, lock and unlock only track URNs.
 */
package de.elvotec.dbaccess.helper;

import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.liveserver.logging.LoggerConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The plain {@link TransactionHandler}: one {@link Transaction} of the handler's database, or the
 * one of the parent handler when the parent works on the same database and has one open.
 */
public class TransactionHandlerImpl implements TransactionHandler {
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.DATABASE);
	private static final AtomicLong counter = new AtomicLong();

	private static volatile LockService lockService;
	private static volatile URNService urnService;

	private final DBIdent dbIdent;
	private final TransactionHandler parent;
	private Transaction transaction;
	/**
	 * True when this handler began the transaction and therefore must end it.
	 */
	private boolean owner;
	private boolean commitOnCleanup;
	private boolean commitComplete;
	private Throwable exception;
	private Throwable commitException;
	private ExceptionLogHandler exceptionLogHandler;
	private final List<URN> locks = new ArrayList<URN>();

	public TransactionHandlerImpl(DBIdent dbIdent) {
		this(dbIdent, null);
	}

	public TransactionHandlerImpl(DBIdent dbIdent, TransactionHandler parent) {
		// A null ident falls back to the parent's ident; with neither, construction fails.
		this.dbIdent = dbIdent != null ? dbIdent : (parent != null ? parent.getDBIdent() : null);
		this.parent = parent;
		if (this.dbIdent == null) {
			throw new DatabaseException("transaction handler without database");
		}
	}

	public static void setLockService(LockService service) {
		lockService = service;
	}

	public static void setUrnService(URNService service) {
		urnService = service;
	}

	public static URNService getUrnService() {
		return urnService;
	}

	public DBIdent getDBIdent() {
		return dbIdent;
	}

	public void beginIfFirst() {
		// A repeated call while the transaction is active does nothing, so nested code may call it
		// freely.
		if (transaction != null && transaction.isActive()) {
			return;
		}
		// Joining needs an active parent transaction on an equal ident; otherwise a separate
		// transaction is opened even under a parent.
		if (parent != null && parent.hasStartedTransaction() && dbIdent.equals(parent.getDBIdent())) {
			transaction = parent.getTransaction();
			owner = false;
		} else {
			Database database = dbIdent.getDatabase();
			if (database == null || database.isClosed()) {
				database = DatabaseServiceImpl.getDatabase(dbIdent);
			}
			// The name is the ident plus a counter shared by all handlers: with the counter at 6,
			// the next name ends in "#7".
			transaction = database.newTransaction(dbIdent + "#" + counter.incrementAndGet());
			transaction.begin();
			owner = true;
		}
		commitComplete = false;
		exception = null;
		commitException = null;
	}

	public boolean hasStartedTransaction() {
		return transaction != null && transaction.isActive();
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void commitOnCleanup() {
		commitOnCleanup = true;
	}

	public void cleanup(boolean commit) {
		if (commit) {
			commitOnCleanup();
		}
		cleanup();
	}

	public void close() {
		cleanup();
	}

	public void cleanup() {
		try {
			// An inactive transaction, or one joined from the parent, is neither committed nor
			// rolled back here.
			if (transaction != null && owner && transaction.isActive()) {
				if (commitOnCleanup) {
					try {
						transaction.commit();
						commitComplete = true;
					} catch (RuntimeException ex) {
						exception = ex;
						commitException = ex;
						if (exceptionLogHandler == null || exceptionLogHandler.shouldLog(ex)) {
							logger.error("commit of {} failed", ex, transaction.getName());
						}
					}
				} else {
					transaction.rollback();
				}
			} else if (transaction != null && !owner) {
				// A joined handler reports commit complete exactly when it was marked for commit.
				commitComplete = commitOnCleanup;
			}
		} finally {
			releaseLocks();
			// A joined handler keeps its reference to the parent's transaction.
			if (owner) {
				transaction = null;
			}
			// Reset so the next use rolls back unless it is marked again.
			commitOnCleanup = false;
		}
	}

	private void releaseLocks() {
		List<URN> toRelease;
		synchronized (locks) {
			toRelease = new ArrayList<URN>(locks);
			locks.clear();
		}
		// Released in reverse order of taking, outside the list monitor.
		for (int i = toRelease.size() - 1; i >= 0; i--) {
			unlockService(toRelease.get(i));
		}
	}

	private static void unlockService(URN urn) {
		LockService service = lockService;
		if (service != null) {
			service.unlock(urn);
		}
	}

	public boolean isCommitComplete() {
		return commitComplete;
	}

	public Throwable getException() {
		return exception;
	}

	public Throwable getCommitException() {
		return commitException;
	}

	public void setExceptionLogHandler(ExceptionLogHandler handler) {
		this.exceptionLogHandler = handler;
	}

	public URN lock(URN urn) {
		return lock(urn, false, LockType.WRITE);
	}

	public URN lock(URN urn, LockType lockType) {
		return lock(urn, false, lockType);
	}

	public URN lock(URN urn, boolean keepLockAfterTransactionEnd, LockType lockType) {
		LockService service = lockService;
		if (service != null) {
			// Checked exceptions of the lock service are wrapped in a DatabaseException; runtime
			// ones pass unchanged.
			try {
				service.lock(urn, lockType);
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new DatabaseException(-130, ex, null);
			}
		}
		// A kept lock is not recorded, so cleanup leaves it and only unlock releases it; a URN is
		// recorded only after the lock call succeeded.
		if (!keepLockAfterTransactionEnd) {
			synchronized (locks) {
				locks.add(urn);
			}
		}
		return urn;
	}

	public void unlock(URN urn) {
		synchronized (locks) {
			// ArrayList.remove drops one entry, so a URN locked twice stays recorded once and is
			// released again at cleanup.
			locks.remove(urn);
		}
		unlockService(urn);
	}

	@Override
	public String toString() {
		return "TransactionHandler(" + dbIdent + ", " + (transaction == null ? "no transaction" : transaction) + ")";
	}
}
