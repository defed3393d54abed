/*
 * Forwards each InternalDatabase call to a wrapped database and turns any RuntimeException it
 * throws into a DatabaseException, so callers catch one type. A DatabaseException passes through
 * as the same object; any other runtime exception becomes a new one with text code "[runtime]",
 * its string form as message and itself as cause. Errors pass untouched, and toString is forwarded
 * without a try.
 */
package de.elvotec.dbaccess.helper.exceptions;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DatabaseInformations;
import de.elvotec.dbaccess.helper.InternalDatabase;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.Transaction;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.listener.DatabaseListener;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.idea.lsrepository.LsdbInstance;

import java.util.Properties;

/**
 * Wraps a database so that every failure of it reaches the caller as a {@link DatabaseException}.
 */
public class DatabaseExceptionWrapper implements InternalDatabase {
	/**
	 * Delegate that receives every call; it is fixed at construction and handed out by
	 * getDatabase.
	 */
	private final InternalDatabase database;

	public DatabaseExceptionWrapper(InternalDatabase database) {
		this.database = database;
	}

	/**
	 * @return the wrapped database
	 */
	public InternalDatabase getDatabase() {
		return database;
	}

	/**
	 * Returns instead of throwing so each method can write throw wrap(ex) and the compiler sees
	 * that branch end. Example: new IllegalStateException("closed") yields a DatabaseException
	 * with code "[runtime]", error code 0 and message "[runtime]: java.lang.IllegalStateException:
	 * closed".
	 */
	private static DatabaseException wrap(RuntimeException ex) {
		return ex instanceof DatabaseException ? (DatabaseException) ex : new DatabaseException("[runtime]", String.valueOf(ex), ex);
	}

	public DBIdent getDBIdent() {
		try {
			return database.getDBIdent();
		} catch (RuntimeException ex) {
			// Catching only RuntimeException leaves Errors unchanged; the same try/catch shape
			// repeats in every forwarding method below.
			throw wrap(ex);
		}
	}

	public String getProjectId() {
		try {
			return database.getProjectId();
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public boolean isClosed() {
		try {
			return database.isClosed();
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	/**
	 * force and timeout go to the delegate unchanged; what they mean is decided there.
	 */
	public void close(boolean force, long timeout) {
		try {
			database.close(force, timeout);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public void addListener(DatabaseListener listener) {
		try {
			database.addListener(listener);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public void removeListener(DatabaseListener listener) {
		try {
			database.removeListener(listener);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public DatabaseInformations getDatabaseInformations() {
		try {
			return database.getDatabaseInformations();
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public Properties getDatabaseRuntimeProperties() {
		try {
			return database.getDatabaseRuntimeProperties();
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public TransactionHandler newTransactionHandler() {
		try {
			return database.newTransactionHandler();
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	/**
	 * The parent handler is passed on as given, with no checks here.
	 */
	public TransactionHandler newTransactionHandler(TransactionHandler parentHandler) {
		try {
			return database.newTransactionHandler(parentHandler);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public Transaction newTransaction(String name) {
		try {
			return database.newTransaction(name);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public Query newDaoQuery(int daoClassId) {
		try {
			return database.newDaoQuery(daoClassId);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	/**
	 * T is not checked here; since generics are erased, a wrong T fails with ClassCastException at
	 * the caller's assignment, outside this try, and so is not wrapped.
	 */
	public <T> T getFirst(TransactionHandler tha, Query query, Object params, int visitGroup) {
		try {
			return database.getFirst(tha, query, params, visitGroup);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public <T> QueryResult<T> executeQuery(TransactionHandler tha, Query query, Object params, int visitGroup) {
		try {
			return database.executeQuery(tha, query, params, visitGroup);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public <T> QueryResult<T> getAll(TransactionHandler tha, int daoClassId, int visitGroup) {
		try {
			return database.getAll(tha, daoClassId, visitGroup);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public int count(TransactionHandler tha, Query query) {
		try {
			return database.count(tha, query);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	/**
	 * The DAO returned by the delegate reaches the caller as is, whether or not it is the one
	 * passed in.
	 */
	public DAO makePersistent(TransactionHandler tha, DAO dao, int visitGroup) {
		try {
			return database.makePersistent(tha, dao, visitGroup);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public void delete(TransactionHandler tha, DAO dao, int visitGroup) {
		try {
			database.delete(tha, dao, visitGroup);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public DAO getDBObject(TransactionHandler tha, DAO dao) {
		try {
			return database.getDBObject(tha, dao);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public DAO getObjectById(TransactionHandler tha, long oid) {
		try {
			return database.getObjectById(tha, oid);
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	public LsdbInstance getLsdbInstance() {
		try {
			return database.getLsdbInstance();
		} catch (RuntimeException ex) {
			throw wrap(ex);
		}
	}

	@Override
	public String toString() {
		// No try here, so any exception from the delegate's toString reaches the caller unwrapped.
		return database.toString();
	}
}
