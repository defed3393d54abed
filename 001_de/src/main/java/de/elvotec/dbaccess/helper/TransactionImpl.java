/*
 * Runs the transaction on one JDBC connection taken in begin with auto-commit off; isActive means
 * that connection is held. Reads go through load, which returns the managed object or builds one
 * from a cached or freshly selected row and registers it with its stored bytes. flush encodes each
 * managed object, inserts missing rows, updates rows whose bytes changed and deletes rows of
 * deleted objects; commit is flush plus the JDBC commit. end, reached from commit or rollback,
 * unbinds every object, undoes new ids or delete marks when nothing was committed, clears all maps
 * and closes the connection.
 */
package de.elvotec.dbaccess.helper;

import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.Ordering;
import de.elvotec.dbaccess.helper.query.filter.FieldFilter;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.helper.query.filter.Parameter;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

/**
 * A transaction on the object store (table <code>ds_object</code>, one row per persistent object,
 * keyed by database alias and database id).
 * <p>
 * Objects read in the transaction are kept in an identity map, so every read of the same id gives
 * the same object. On commit every managed object is written again if its state changed, new
 * objects reachable from managed ones are inserted (persistence by reachability) and deleted ones
 * are removed. Queries read the rows of the candidate class and evaluate the filter on the
 * objects.
 */
public class TransactionImpl implements Transaction {
	/**
	 * Process-wide counts of begun and ended transactions; their difference is the number open,
	 * for example 10 begun and 7 ended gives 3.
	 */
	private static final AtomicLong counterTransactionsBegin = new AtomicLong();
	private static final AtomicLong counterTransactionsEnd = new AtomicLong();
	/**
	 * Optional static hook told of each begin and end by transaction name.
	 */
	private static volatile TransactionInfoManager transactionInfoManager;

	private static final String SQL_SELECT_ONE = "SELECT class_name, data FROM ds_object WHERE db_alias = ? AND oid = ?";
	private static final String SQL_INSERT = "INSERT INTO ds_object (db_alias, oid, class_id, class_name, data) VALUES (?, ?, ?, ?, ?)";
	private static final String SQL_UPDATE = "UPDATE ds_object SET class_id = ?, class_name = ?, data = ? WHERE db_alias = ? AND oid = ?";
	private static final String SQL_DELETE = "DELETE FROM ds_object WHERE db_alias = ? AND oid = ?";

	private final DBIdent dbIdent;
	private final DataSource dataSource;
	private final String name;
	/**
	 * Null outside begin and end; every data method checks it through checkActive.
	 */
	private Connection connection;
	private String status = "new";

	/** database id to the object managed by this transaction */
	private final Map<Long, DAOBase> managed = new HashMap<Long, DAOBase>();
	/** the stored state of managed objects as last read or written */
	private final Map<Long, byte[]> storedState = new HashMap<Long, byte[]>();
	/** ids of managed objects that have a row */
	private final Set<Long> existing = new HashSet<Long>();
	/** objects to delete on flush */
	private final Set<DAOBase> deleted = Collections.newSetFromMap(new IdentityHashMap<DAOBase, Boolean>());
	/** rows read ahead by a query and not yet turned into objects */
	private final Map<Long, Object[]> rowCache = new HashMap<Long, Object[]>();
	/** ids given out in this transaction and not yet committed */
	private final Set<Long> newIds = new HashSet<Long>();

	public TransactionImpl(DBIdent dbIdent, DataSource dataSource, String name) {
		this.dbIdent = dbIdent;
		this.dataSource = dataSource;
		this.name = name;
	}

	public static void setTransactionInfoManager(TransactionInfoManager manager) {
		transactionInfoManager = manager;
	}

	public static long getCounterTransactionsBegin() {
		return counterTransactionsBegin.get();
	}

	public static long getCounterTransactionsEnd() {
		return counterTransactionsEnd.get();
	}

	public static long getCounterTransactionsOpen() {
		return counterTransactionsBegin.get() - counterTransactionsEnd.get();
	}

	public DBIdent getDBIdent() {
		return dbIdent;
	}

	public String getName() {
		return name;
	}

	public String getStatusString() {
		return status;
	}

	public boolean isActive() {
		return connection != null;
	}

	public Connection getConnection() {
		checkActive();
		return connection;
	}

	public void begin() {
		// A transaction holds one connection at a time; begin on an active one fails.
		if (connection != null) {
			throw new DatabaseException("transaction " + name + " already active");
		}
		try {
			connection = dataSource.getConnection();
			connection.setAutoCommit(false);
		} catch (SQLException ex) {
			// Cleared so isActive stays false after a failed connect; the counters are not
			// touched.
			connection = null;
			throw new DatabaseException(-100, ex, null);
		}
		status = "active";
		// Counted only once the connection is ready, so a failed begin never counts as open.
		counterTransactionsBegin.incrementAndGet();
		TransactionInfoManager manager = transactionInfoManager;
		if (manager != null) {
			manager.forceTransactionInfo(this, name);
		}
	}

	public void commit() {
		checkActive();
		// done turns true only after the JDBC commit, so a failure in flush or in the commit
		// itself takes the rollback path in finally.
		boolean done = false;
		try {
			flush();
			connection.commit();
			done = true;
			status = "committed";
		} catch (SQLException ex) {
			// Only the JDBC commit throws SQLException here; flush wraps its own.
			throw new DatabaseException(-101, ex, DatabaseExceptionHelperParams.project(dbIdent));
		} finally {
			if (!done) {
				rollbackQuietly();
			}
			// end runs in every case, so after commit the transaction is inactive whether it
			// succeeded or not.
			end(done);
		}
	}

	public void rollback() {
		if (connection == null) {
			return;
		}
		try {
			rollbackQuietly();
			status = "rolled back";
		} finally {
			end(false);
		}
	}

	private void rollbackQuietly() {
		try {
			connection.rollback();
		} catch (SQLException ex) {
			// the connection is given up below
		}
		status = "rolled back";
	}

	private void end(boolean committed) {
		for (DAOBase dao : managed.values()) {
			dao.setDaoSession(null);
			// When nothing was committed, objects given a new id in this transaction get 0 back,
			// so a later makePersistent allocates a fresh id instead of reusing one whose insert
			// was undone.
			if (!committed && newIds.contains(Long.valueOf(dao.getDaoOid()))) {
				dao.setDaoOid(0);
			}
		}
		for (DAOBase dao : deleted) {
			dao.setDaoSession(null);
			if (committed) {
				// A committed delete makes the object a new one again, without an id.
				dao.setDaoOid(0);
			} else {
				// An undone delete clears the mark, so the object reads as live again.
				dao.setDaoDeleted(false);
			}
		}
		managed.clear();
		storedState.clear();
		existing.clear();
		deleted.clear();
		rowCache.clear();
		newIds.clear();
		try {
			connection.close();
		} catch (SQLException ex) {
			// nothing left to do
		}
		connection = null;
		counterTransactionsEnd.incrementAndGet();
		TransactionInfoManager manager = transactionInfoManager;
		if (manager != null) {
			manager.removeTransactionInfo(name);
		}
	}

	private void checkActive() {
		if (connection == null) {
			throw new DatabaseException("transaction " + name + " is not active");
		}
	}

	private static DAOBase toBase(DAO dao) {
		// A DAO that is not itself a DAOBase is mapped through DAOBase.getRoot of its interceptor;
		// anything without a DAOBase root is rejected.
		Object root = dao instanceof DAOBase ? dao : DAOBase.getRoot(dao.getInterceptor());
		if (!(root instanceof DAOBase)) {
			throw new DatabaseException("not a persistent class: " + dao.getClass().getName());
		}
		return (DAOBase) root;
	}

	// ---- managing objects ----

	public DAO makePersistent(DAO dao) {
		checkActive();
		// With copying on, when the id is already managed by another object the caller gets that
		// managed object back with the given state copied in.
		return adopt(toBase(dao), true);
	}

	/**
	 * Puts an object under the management of this transaction.
	 *
	 * @param copyIntoManaged if another object with the same id is already managed: true to copy
	 * the state of the given object into it
	 * @return the managed object
	 */
	private DAOBase adopt(DAOBase dao, boolean copyIntoManaged) {
		// An object already bound here is returned as is, after undoing a pending delete and
		// putting it back into managed in case flush had removed it.
		if (dao.getDaoSession() == this) {
			if (dao.isDaoDeleted()) {
				dao.setDaoDeleted(false);
				deleted.remove(dao);
				managed.put(Long.valueOf(dao.getDaoOid()), dao);
			}
			return dao;
		}
		DAOBase result = dao;
		// Id 0 marks a new object: it gets the next id, is noted in newIds for end, and is
		// registered without an entry in existing, so flush inserts it.
		if (dao.getDaoOid() == 0) {
			long oid = DatabaseFactoryUtils.nextOid();
			dao.setDaoOid(oid);
			newIds.add(Long.valueOf(oid));
			register(dao);
		} else {
			Long oid = Long.valueOf(dao.getDaoOid());
			DAOBase current = managed.get(oid);
			// Neither managed nor read ahead: a row check decides between update and insert; since
			// no stored bytes are recorded, an existing row is rewritten on the next flush.
			if (current == null && !rowCache.containsKey(oid)) {
				if (exists(oid.longValue())) {
					existing.add(oid);
				}
				register(dao);
			} else {
				if (current == null) {
					// A row read ahead by getAll is first turned into the managed object, so the
					// given object's state can be copied into it.
					current = (DAOBase) getObjectById(oid.longValue());
				}
				if (current == null) {
					register(dao);
				} else {
					if (copyIntoManaged && current != dao) {
						copyState(dao, current);
					}
					if (current.isDaoDeleted()) {
						current.setDaoDeleted(false);
						deleted.remove(current);
					}
					result = current;
				}
			}
		}
		return result;
	}

	private void register(DAOBase dao) {
		dao.setDaoSession(this);
		dao.setDaoDeleted(false);
		if (dao.getDbIdent() == null) {
			dao.setDbIdent(dbIdent);
		}
		managed.put(Long.valueOf(dao.getDaoOid()), dao);
	}

	private static void copyState(DAOBase from, DAOBase to) {
		// Copying only works between objects of exactly the same class; a different class under
		// the same id fails.
		if (from.getClass() != to.getClass()) {
			throw new DatabaseException("id " + from.getDaoOid() + " is a " + to.getClass().getName() + ", not a " + from.getClass().getName());
		}
		for (java.lang.reflect.Field field : DAOHelper.getPersistentFields(from.getClass())) {
			try {
				field.set(to, field.get(from));
			} catch (IllegalAccessException ex) {
				throw new DatabaseException("can not copy field " + field, ex);
			}
		}
		// The interceptor is reset after the fields were written directly by reflection.
		to.resetInterceptor();
	}

	public void deletePersistent(DAO dao) {
		checkActive();
		DAOBase base = toBase(dao);
		if (base.getDaoSession() != this) {
			// A new object outside this transaction has no row, so there is nothing to delete.
			if (base.getDaoOid() == 0) {
				return;
			}
			// An outside copy of a stored object is replaced by the managed one, which gets the
			// delete mark; an id with no row is ignored.
			DAOBase current = (DAOBase) getObjectById(base.getDaoOid());
			if (current == null) {
				return;
			}
			base = current;
		}
		// The row is removed only on flush; until then the object stays in managed, but
		// getObjectById and getManaged return null for it.
		base.setDaoDeleted(true);
		deleted.add(base);
	}

	/**
	 * @return true if the managed object differs from its stored state
	 */
	public boolean isChanged(DAOBase dao) {
		byte[] stored = storedState.get(Long.valueOf(dao.getDaoOid()));
		// An object with no recorded stored state, such as a new one, counts as changed.
		if (stored == null) {
			return true;
		}
		// References are encoded by their current ids, without adopting outside objects as flush
		// does.
		byte[] current = DaoStateCodec.encode(dao, new DaoStateCodec.RefWriter() {
			public long oidOf(DAOBase ref) {
				return ref.getDaoOid();
			}
		});
		return !Arrays.equals(stored, current);
	}

	public void detach(DAO dao) {
		if (dao == null) {
			return;
		}
		// Walks the object and its references breadth first; objects already unbound are skipped,
		// so shared or cyclic references are processed once.
		Deque<DAOBase> queue = new ArrayDeque<DAOBase>();
		queue.add(toBase(dao));
		while (!queue.isEmpty()) {
			DAOBase current = queue.poll();
			if (current.getDaoSession() != this) {
				continue;
			}
			Long key = Long.valueOf(current.getDaoOid());
			managed.remove(key);
			storedState.remove(key);
			current.setDaoSession(null);
			queue.addAll(DaoStateCodec.references(current));
		}
	}

	public DAO getManaged(DAO dao) {
		checkActive();
		DAOBase base = toBase(dao);
		if (base.getDaoSession() == this) {
			return base.isDaoDeleted() ? null : base;
		}
		return base.getDaoOid() == 0 ? null : getObjectById(base.getDaoOid());
	}

	public DAO getObjectById(long oid) {
		checkActive();
		Object result = load(oid);
		// load itself still returns a deleted object while it is managed, so references decoded
		// from other objects keep pointing at it.
		return result instanceof DAOBase && !((DAOBase) result).isDaoDeleted() ? (DAO) result : null;
	}

	/**
	 * Used while decoding, so referenced objects are loaded and registered through the same
	 * identity map.
	 */
	private final DaoStateCodec.RefReader refReader = new DaoStateCodec.RefReader() {
		public Object resolve(long oid) {
			return load(oid);
		}
	};

	/**
	 * @return the managed object of the id, read from the database if needed, null if none
	 */
	private DAOBase load(long oid) {
		Long key = Long.valueOf(oid);
		DAOBase result = managed.get(key);
		if (result == null) {
			// A row read ahead is used once and dropped from the cache, since the object built
			// from it is managed from then on.
			Object[] row = rowCache.remove(key);
			if (row == null) {
				row = selectRow(oid);
			}
			if (row != null) {
				result = materialize(oid, (String) row[0], (byte[]) row[1]);
			}
		}
		return result;
	}

	private DAOBase materialize(long oid, String className, byte[] data) {
		// Registration comes before decoding, so a reference cycle back to this id finds the
		// object in managed instead of loading it again.
		DAOBase result = (DAOBase) DAOHelper.newInstance(DAOHelper.forName(className));
		result.setDaoOid(oid);
		result.setDbIdent(dbIdent);
		register(result);
		Long key = Long.valueOf(oid);
		existing.add(key);
		// The bytes as read become the baseline flush compares against, so an unchanged object is
		// not written back.
		storedState.put(key, data);
		DaoStateCodec.decode(data, result, refReader);
		result.resetInterceptor();
		return result;
	}

	private Object[] selectRow(long oid) {
		try (PreparedStatement stmt = connection.prepareStatement(SQL_SELECT_ONE)) {
			stmt.setString(1, dbIdent.toAlias());
			stmt.setLong(2, oid);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? new Object[] {rs.getString(1), rs.getBytes(2)} : null;
			}
		} catch (SQLException ex) {
			throw new DatabaseException(-102, ex, DatabaseExceptionHelperParams.project(dbIdent));
		}
	}

	private boolean exists(long oid) {
		return selectRow(oid) != null;
	}

	// ---- writing ----

	public void flush() {
		checkActive();
		// Starts from a copy of the managed objects; objects adopted while encoding are appended
		// to the queue.
		final Deque<DAOBase> queue = new ArrayDeque<DAOBase>(managed.values());
		final Set<DAOBase> done = Collections.newSetFromMap(new IdentityHashMap<DAOBase, Boolean>());
		// an outside object and the managed one its state was copied into
		final Map<DAOBase, DAOBase> adopted = new IdentityHashMap<DAOBase, DAOBase>();
		DaoStateCodec.RefWriter refWriter = new DaoStateCodec.RefWriter() {
			public long oidOf(DAOBase ref) {
				DAOBase target = ref;
				if (ref.getDaoSession() != TransactionImpl.this) {
					target = adopted.get(ref);
					if (target == null) {
						// A reference to an object outside this transaction makes it persistent by
						// reachability: a new one gets an id and is inserted in this same flush.
						// The adopted map makes each outside object adopted once per flush.
						target = adopt(ref, true);
						adopted.put(ref, target);
						// a managed object written before the state was copied into it is written again
						done.remove(target);
						queue.add(target);
					}
				}
				return target.getDaoOid();
			}
		};
		try {
			while (!queue.isEmpty()) {
				DAOBase dao = queue.poll();
				// Deleted objects are not written, and done keeps an object from being encoded
				// twice.
				if (done.contains(dao) || dao.isDaoDeleted()) {
					continue;
				}
				done.add(dao);
				byte[] data = DaoStateCodec.encode(dao, refWriter);
				Long key = Long.valueOf(dao.getDaoOid());
				// An id without a known row is inserted, e.g. a new object adopted above, and
				// counts as existing from then on.
				if (!existing.contains(key)) {
					insert(dao, data);
					existing.add(key);
				} else if (!Arrays.equals(data, storedState.get(key))) {
					update(dao, data);
				}
				// The written bytes become the new baseline, so a second flush with no changes
				// issues no UPDATE.
				storedState.put(key, data);
			}
			for (DAOBase dao : deleted) {
				Long key = Long.valueOf(dao.getDaoOid());
				// Only a row known to exist is deleted; a new object deleted before any flush
				// needs no SQL.
				if (existing.remove(key)) {
					delete(dao.getDaoOid());
				}
				// Removed from managed here but kept in deleted, so end can still unbind and reset
				// it.
				managed.remove(key);
				storedState.remove(key);
			}
		} catch (SQLException ex) {
			// Rows written before the failure stay in the uncommitted connection until commit or
			// rollback.
			throw new DatabaseException(-103, ex, DatabaseExceptionHelperParams.project(dbIdent));
		}
	}

	private void insert(DAOBase dao, byte[] data) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(SQL_INSERT)) {
			stmt.setString(1, dbIdent.toAlias());
			stmt.setLong(2, dao.getDaoOid());
			stmt.setInt(3, dao.getDAOClassId());
			stmt.setString(4, dao.getClass().getName());
			stmt.setBytes(5, data);
			stmt.executeUpdate();
		}
	}

	private void update(DAOBase dao, byte[] data) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(SQL_UPDATE)) {
			stmt.setInt(1, dao.getDAOClassId());
			stmt.setString(2, dao.getClass().getName());
			stmt.setBytes(3, data);
			stmt.setString(4, dbIdent.toAlias());
			stmt.setLong(5, dao.getDaoOid());
			stmt.executeUpdate();
		}
	}

	private void delete(long oid) throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(SQL_DELETE)) {
			stmt.setString(1, dbIdent.toAlias());
			stmt.setLong(2, oid);
			stmt.executeUpdate();
		}
	}

	// ---- queries ----

	/**
	 * @return all objects of the given class (and its subclasses), new ones of this transaction
	 * included, deleted ones left out
	 */
	public List<DAOBase> getAll(int daoClassId) {
		checkActive();
		Class<?> candidateClass = DAOHelper.getDaoClass(daoClassId);
		List<String> classNames = DAOHelper.getAssignableClassNames(candidateClass);
		// One placeholder per assignable class name: for three names the clause reads IN (?, ?,
		// ?), bound from index 2 after the alias.
		StringBuilder sql = new StringBuilder("SELECT oid, class_name, data FROM ds_object WHERE db_alias = ? AND class_name IN (");
		for (int i = 0; i < classNames.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(") ORDER BY oid");
		List<Long> oids = new ArrayList<Long>();
		try (PreparedStatement stmt = connection.prepareStatement(sql.toString())) {
			stmt.setString(1, dbIdent.toAlias());
			for (int i = 0; i < classNames.size(); i++) {
				stmt.setString(i + 2, classNames.get(i));
			}
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					Long oid = Long.valueOf(rs.getLong(1));
					oids.add(oid);
					// Rows of managed objects are not cached, so their in-memory state wins over
					// the stored row.
					if (!managed.containsKey(oid)) {
						rowCache.put(oid, new Object[] {rs.getString(2), rs.getBytes(3)});
					}
				}
			}
		} catch (SQLException ex) {
			throw new DatabaseException(-102, ex, DatabaseExceptionHelperParams.project(dbIdent));
		}
		Set<DAOBase> result = new LinkedHashSet<DAOBase>();
		for (Long oid : oids) {
			// Loading in id order turns cached rows into managed objects; deleted objects are left
			// out.
			DAOBase dao = load(oid.longValue());
			if (dao != null && !dao.isDaoDeleted()) {
				result.add(dao);
			}
		}
		// Managed objects without a stored row, such as new ones, come after the stored ones; the
		// LinkedHashSet keeps each object once in first-seen order.
		for (DAOBase dao : new ArrayList<DAOBase>(managed.values())) {
			if (!dao.isDaoDeleted() && candidateClass.isInstance(dao)) {
				result.add(dao);
			}
		}
		return new ArrayList<DAOBase>(result);
	}

	public List<Object> execute(Query query, Object params) {
		checkActive();
		Map<Parameter, Object> parameters = FilterImpl.bindParameters(query.getFilter(), params);
		List<Object> found = new ArrayList<Object>();
		// The filter is evaluated in memory on every object of the class.
		for (DAOBase dao : getAll(query.getDAOClassId())) {
			if (FilterImpl.matches(query.getFilter(), dao, parameters)) {
				found.add(dao);
			}
		}
		sort(found, query.getOrdering());
		List<FieldRef> projections = query.getProjections();
		if (!projections.isEmpty()) {
			List<Object> projected = new ArrayList<Object>(found.size());
			for (Object dao : found) {
				// One projection yields the value itself; more yield an Object[] row.
				if (projections.size() == 1) {
					projected.add(projections.get(0).resolve(dao, null));
				} else {
					Object[] row = new Object[projections.size()];
					for (int i = 0; i < row.length; i++) {
						row[i] = projections.get(i).resolve(dao, null);
					}
					projected.add(row);
				}
			}
			if (query.isDistinct()) {
				Map<Object, Object> unique = new LinkedHashMap<Object, Object>();
				for (Object value : projected) {
					// Rows are compared by content through a list view, so two rows with equal
					// values collapse to the first.
					Object key = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
					if (!unique.containsKey(key)) {
						unique.put(key, value);
					}
				}
				projected = new ArrayList<Object>(unique.values());
			}
			found = projected;
		}
		int first = Math.max(0, query.getFirstResult());
		int max = query.getMaxResults();
		// A positive fetch limit caps max when max is unlimited or larger: with max 0 and limit
		// 50, at most 50 results come back.
		if (query.getFetchSizeLimit() > 0 && (max <= 0 || query.getFetchSizeLimit() < max)) {
			max = query.getFetchSizeLimit();
		}
		if (first > 0 || max > 0) {
			int end = max > 0 ? Math.min(found.size(), first + max) : found.size();
			// Paging follows sorting and projection: 10 results with first 8 and max 5 give the
			// last two, and first 12 gives an empty list.
			found = first >= found.size() ? new ArrayList<Object>() : new ArrayList<Object>(found.subList(first, end));
		}
		return found;
	}

	private static void sort(List<Object> objects, Ordering ordering) {
		final List<Ordering.Order> orders = new ArrayList<Ordering.Order>();
		for (Iterator<Ordering.Order> iter = ordering.orderIterator(); iter.hasNext();) {
			orders.add(iter.next());
		}
		if (!orders.isEmpty()) {
			Collections.sort(objects, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					for (Ordering.Order order : orders) {
						// Orders are tried in turn; the first non-zero comparison decides, negated
						// for a descending order.
						int result = FieldFilter.compareValues(order.getFieldRef().resolve(o1, null), order.getFieldRef().resolve(o2, null));
						if (result != 0) {
							return order.isAscending() ? result : -result;
						}
					}
					return 0;
				}
			});
		}
	}

	@Override
	public String toString() {
		return "transaction " + name + " on " + dbIdent + " (" + status + ")";
	}

	/**
	 * Builds the message details naming the database.
	 */
	private static final class DatabaseExceptionHelperParams {
		static Map<String, String> project(DBIdent dbIdent) {
			Map<String, String> result = new HashMap<String, String>();
			// String.valueOf turns a null ident into the text "null".
			result.put("project", String.valueOf(dbIdent));
			return result;
		}
	}
}
