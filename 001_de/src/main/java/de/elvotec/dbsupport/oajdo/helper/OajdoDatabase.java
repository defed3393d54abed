/*
 * Exposes one logical database of the JDBC object store, identified by a DBIdent, through the
 * InternalDatabase calls. Reads and writes go through inTransaction. That method joins the
 * caller's transaction handler when the handler belongs to this database; otherwise it opens a
 * handler of its own and cleans it up afterwards. Each call then delegates to the TransactionImpl
 * that the handler holds. Metadata and object counts come from a separate DataSource connection.
 * Closing marks the instance closed, detaches it from its DBIdent and notifies the listeners.
 */
package de.elvotec.dbsupport.oajdo.helper;

import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DatabaseInformations;
import de.elvotec.dbaccess.helper.InternalDatabase;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.Transaction;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.TransactionImpl;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.listener.DatabaseListener;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.query.QueryResultImpl;
import de.elvotec.idea.lsrepository.LsdbInstance;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

/**
 * A logical database in the JDBC object store.
 */
public class OajdoDatabase implements InternalDatabase {
	private final DBIdent dbIdent;
	private final LsdbInstance lsdbInstance;
	private final DataSource dataSource;
	/**
	 * Copy-on-write, so close can notify listeners while other threads add or remove them.
	 */
	private final List<DatabaseListener> listeners = new CopyOnWriteArrayList<DatabaseListener>();
	private volatile boolean closed;

	public OajdoDatabase(DBIdent dbIdent, LsdbInstance lsdbInstance, DataSource dataSource) {
		this.dbIdent = dbIdent;
		this.lsdbInstance = lsdbInstance;
		this.dataSource = dataSource;
	}

	public DBIdent getDBIdent() {
		return dbIdent;
	}

	public String getProjectId() {
		return dbIdent.getProjectId();
	}

	public LsdbInstance getLsdbInstance() {
		return lsdbInstance;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close(boolean force, long timeout) {
		if (!closed) {
			// A forced close, or a timeout of zero or less, skips the wait and closes at once.
			if (!force && timeout > 0) {
				long end = System.currentTimeMillis() + timeout;
				// Polls every 50 ms until TransactionImpl reports no open transactions or the
				// deadline passes. With a timeout of 1000 that is about 20 polls, after which the
				// close goes ahead even if transactions are still open.
				while (TransactionImpl.getCounterTransactionsOpen() > 0 && System.currentTimeMillis() < end) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {
						// Restores the interrupt flag and stops waiting; the close still completes
						// below.
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			closed = true;
			// Clears the ident's database only while it still points here, so another instance
			// later registered on the same ident is left in place.
			if (dbIdent.getDatabase() == this) {
				dbIdent.setDatabase(null);
			}
			// Listeners are notified after closed is set, so isClosed() already returns true for
			// them.
			for (DatabaseListener listener : listeners) {
				listener.databaseEvent(this, DatabaseListener.EVENT_CLOSED);
			}
		}
	}

	public void addListener(DatabaseListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DatabaseListener listener) {
		listeners.remove(listener);
	}

	public DatabaseInformations getDatabaseInformations() {
		DatabaseInformations result = new DatabaseInformations();
		result.setDbAlias(dbIdent.toAlias());
		try (Connection con = dataSource.getConnection()) {
			DatabaseMetaData meta = con.getMetaData();
			result.setProductName(meta.getDatabaseProductName());
			result.setProductVersion(meta.getDatabaseProductVersion());
			result.setUrl(meta.getURL());
			// Counts this alias's stored objects per class name. Rows (A, 3) and (B, 4) put A to 3
			// and B to 4 into the map and give a total of 7.
			try (PreparedStatement stmt = con.prepareStatement("SELECT class_name, COUNT(*) FROM ds_object WHERE db_alias = ? GROUP BY class_name")) {
				stmt.setString(1, dbIdent.toAlias());
				try (ResultSet rs = stmt.executeQuery()) {
					long total = 0;
					while (rs.next()) {
						result.getObjectCountByClass().put(rs.getString(1), Long.valueOf(rs.getLong(2)));
						total += rs.getLong(2);
					}
					result.setObjectCount(total);
				}
			}
		} catch (SQLException ex) {
			// An SQL failure while connecting, reading metadata or counting surfaces as
			// DatabaseException code -102.
			throw new DatabaseException(-102, ex, null);
		}
		return result;
	}

	/**
	 * Reports the configured url and user settings rather than values from a live connection, plus
	 * the open-transaction count.
	 */
	public Properties getDatabaseRuntimeProperties() {
		Properties result = new Properties();
		result.setProperty("alias", dbIdent.toAlias());
		result.setProperty("url", DatabaseFactoryUtils.getSetting(DatabaseFactoryUtils.KEY_URL, DatabaseFactoryUtils.DEFAULT_URL));
		result.setProperty("user", DatabaseFactoryUtils.getSetting(DatabaseFactoryUtils.KEY_USER, DatabaseFactoryUtils.DEFAULT_USER));
		result.setProperty("transactions.open", String.valueOf(TransactionImpl.getCounterTransactionsOpen()));
		return result;
	}

	public TransactionHandler newTransactionHandler() {
		return CommonTransactionHandlerUtils.newTransactionHandler(dbIdent);
	}

	public TransactionHandler newTransactionHandler(TransactionHandler parentHandler) {
		return CommonTransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler);
	}

	public Transaction newTransaction(String name) {
		// Once the database is closed, new transactions are refused with code -131.
		if (closed) {
			throw new DatabaseException(-131);
		}
		return new TransactionImpl(dbIdent, dataSource, name);
	}

	public Query newDaoQuery(int daoClassId) {
		return new QueryImpl(daoClassId);
	}

	/**
	 * Work done in a transaction.
	 */
	private interface Work<T> {
		T run(TransactionImpl transaction);
	}

	/**
	 * Runs the work in the transaction of the handler (begun if needed), or in a transaction of
	 * its own for a null handler or one of another database.
	 */
	private <T> T inTransaction(TransactionHandler tha, boolean commit, Work<T> work) {
		TransactionHandler handler = tha;
		// A null handler, or one bound to another database, is replaced by a fresh handler, so the
		// work never runs in another database's transaction.
		boolean own = tha == null || !dbIdent.equals(tha.getDBIdent());
		if (own) {
			handler = newTransactionHandler();
		}
		try {
			// Begins a transaction only if none is running, so a caller's open transaction is
			// joined rather than restarted.
			handler.beginIfFirst();
			T result = work.run((TransactionImpl) handler.getTransaction());
			// Commit is arranged only for a handler of its own; with the caller's handler, the
			// caller decides when to commit.
			if (own && commit) {
				handler.commitOnCleanup();
			}
			return result;
		} finally {
			if (own) {
				// Cleanup runs even when the work throws. For writes,
				// CommonTransactionHandlerUtils.throwException is then called on the handler;
				// reads skip that call.
				handler.cleanup();
				if (commit) {
					CommonTransactionHandlerUtils.throwException(handler);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getFirst(TransactionHandler tha, final Query query, final Object params, int visitGroup) {
		return (T) inTransaction(tha, false, new Work<Object>() {
			public Object run(TransactionImpl transaction) {
				List<Object> results = transaction.execute(query, params);
				return results.isEmpty() ? null : results.get(0);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public <T> QueryResult<T> executeQuery(TransactionHandler tha, final Query query, final Object params, int visitGroup) {
		List<T> results = inTransaction(tha, false, new Work<List<T>>() {
			public List<T> run(TransactionImpl transaction) {
				return (List<T>) transaction.execute(query, params);
			}
		});
		return new QueryResultImpl<T>(results, query.toString());
	}

	@SuppressWarnings("unchecked")
	public <T> QueryResult<T> getAll(TransactionHandler tha, final int daoClassId, int visitGroup) {
		List<T> results = inTransaction(tha, false, new Work<List<T>>() {
			public List<T> run(TransactionImpl transaction) {
				// Copies the class's objects into a new list before the handler is cleaned up.
				return (List<T>) new ArrayList<Object>(transaction.getAll(daoClassId));
			}
		});
		return new QueryResultImpl<T>(results, "all of class " + daoClassId);
	}

	public int count(TransactionHandler tha, final Query query) {
		return inTransaction(tha, false, new Work<Integer>() {
			public Integer run(TransactionImpl transaction) {
				// Runs the full query without parameters and counts the resulting list.
				return Integer.valueOf(transaction.execute(query, null).size());
			}
		}).intValue();
	}

	public DAO makePersistent(TransactionHandler tha, final DAO dao, int visitGroup) {
		return inTransaction(tha, true, new Work<DAO>() {
			public DAO run(TransactionImpl transaction) {
				return transaction.makePersistent(dao);
			}
		});
	}

	public void delete(TransactionHandler tha, final DAO dao, int visitGroup) {
		inTransaction(tha, true, new Work<Object>() {
			public Object run(TransactionImpl transaction) {
				transaction.deletePersistent(dao);
				return null;
			}
		});
	}

	public DAO getDBObject(TransactionHandler tha, final DAO dao) {
		// A null dao returns null without opening any transaction.
		if (dao == null) {
			return null;
		}
		return inTransaction(tha, false, new Work<DAO>() {
			public DAO run(TransactionImpl transaction) {
				return transaction.getManaged(dao);
			}
		});
	}

	public DAO getObjectById(TransactionHandler tha, final long oid) {
		return inTransaction(tha, false, new Work<DAO>() {
			public DAO run(TransactionImpl transaction) {
				return transaction.getObjectById(oid);
			}
		});
	}

	@Override
	public String toString() {
		return "database " + dbIdent + (closed ? " (closed)" : "");
	}
}
