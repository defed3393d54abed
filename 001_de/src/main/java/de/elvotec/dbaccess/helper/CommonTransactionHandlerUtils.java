package de.elvotec.dbaccess.helper;

import de.elvotec.dbaccess.helper.exceptions.DatabaseException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Creates and ends {@link TransactionHandler}s.
 */
public class CommonTransactionHandlerUtils {

	/**
	 * Only static helpers; the constructor is protected, so the class can still be subclassed.
	 */
	protected CommonTransactionHandlerUtils() {
	}

	public static TransactionHandler newTransactionHandler(DBIdent dbIdent) {
		// A null parent leaves no transaction to join.
		return new TransactionHandlerImpl(dbIdent, null);
	}

	/**
	 * @param parentHandler the handler whose transaction is joined if it works on the same database
	 */
	public static TransactionHandler newTransactionHandler(DBIdent dbIdent, TransactionHandler parentHandler) {
		return new TransactionHandlerImpl(dbIdent, parentHandler);
	}

	/**
	 * Ends the handler's transaction (commit if marked); a null handler is ignored.
	 */
	public static void cleanup(TransactionHandler tha) {
		if (tha != null) {
			tha.cleanup();
		}
	}

	public static void cleanup(TransactionHandler tha, boolean commit) {
		if (tha != null) {
			tha.cleanup(commit);
		}
	}

	/**
	 * Throws the exception of a failed commit of the handler, if any.
	 */
	public static void throwException(TransactionHandler tha) {
		// Returns normally for a null handler or when no exception is recorded.
		if (tha != null && tha.getException() != null) {
			DatabaseException.throwAsDatabaseException("[runtime]", tha.getException());
		}
	}

	/**
	 * Connections are not bound to threads here (each transaction has its own), so there is
	 * nothing to reset.
	 */
	public static void resetThreadConnections(Thread thread) {
	}

	/**
	 * Sets the isolation level (a java.sql.Connection TRANSACTION_* value) of the handler's open
	 * transaction.
	 */
	public static void setIsolationLevel(TransactionHandler tha, int level) {
		// Without a started transaction there is no connection to change, so the call does
		// nothing.
		if (tha != null && tha.hasStartedTransaction()) {
			Connection connection = tha.getTransaction().getConnection();
			try {
				connection.setTransactionIsolation(level);
			} catch (SQLException ex) {
				// The checked SQLException becomes an unchecked DatabaseException naming the
				// requested level.
				throw new DatabaseException("can not set isolation level " + level, ex);
			}
		}
	}
}
