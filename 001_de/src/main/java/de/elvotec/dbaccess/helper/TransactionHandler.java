package de.elvotec.dbaccess.helper;

import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.urn.api.URN;

/**
 * Controls one unit of work on one database.
 * <p>
 * Typical use: <code>beginIfFirst()</code> opens a transaction (or joins the one of the parent
 * handler), the work is done, <code>commitOnCleanup()</code> marks it for commit and
 * <code>cleanup()</code> (or <code>close()</code>) commits it, or rolls it back when not marked.
 * A commit failure does not escape from cleanup; it is kept in {@link #getException()}.
 * A handler that joined a parent's transaction never commits or rolls back; the parent does.
 */
public interface TransactionHandler extends AutoCloseable {

	/**
	 * Decides whether an exception of a failed commit is written to the log.
	 */
	interface ExceptionLogHandler {
		/**
		 * Return false to keep the failure out of the log; it is still kept in getException.
		 */
		boolean shouldLog(Throwable ex);
	}

	DBIdent getDBIdent();

	/**
	 * Opens the transaction unless it is open (or the parent's one is joined).
	 */
	void beginIfFirst();

	/**
	 * @return true if a transaction is open for this handler
	 */
	boolean hasStartedTransaction();

	/**
	 * @return the open transaction, null before beginIfFirst
	 */
	Transaction getTransaction();

	/**
	 * Marks the transaction to be committed on cleanup.
	 */
	void commitOnCleanup();

	/**
	 * Ends the transaction: commit if marked, else rollback; releases the locks taken.
	 */
	void cleanup();

	/**
	 * @param commit true to mark the transaction for commit before ending it
	 */
	void cleanup(boolean commit);

	/**
	 * Same as {@link #cleanup()}.
	 */
	void close();

	/**
	 * @return true if the transaction was committed successfully
	 */
	boolean isCommitComplete();

	/**
	 * @return the exception that made the commit fail, null if none
	 */
	Throwable getException();

	/**
	 * @return the exception of the failed commit, null if none
	 */
	Throwable getCommitException();

	/**
	 * With no handler set, every commit failure is logged.
	 */
	void setExceptionLogHandler(ExceptionLogHandler handler);

	/**
	 * Takes a write lock that is released when the transaction ends.
	 */
	URN lock(URN urn);

	/**
	 * Released when the transaction ends, like lock(URN).
	 */
	URN lock(URN urn, LockType lockType);

	/**
	 * @param keepLockAfterTransactionEnd true to keep the lock after cleanup (release by unlock)
	 */
	URN lock(URN urn, boolean keepLockAfterTransactionEnd, LockType lockType);

	/**
	 * Also releases a lock that was kept after the transaction end.
	 */
	void unlock(URN urn);
}
