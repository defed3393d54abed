package de.elvotec.db.access.manager;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the managers: every operation runs through {@link #transactionalOp} in a transaction
 * handler (joining the caller's transaction if given) and is carried out by {@link #delegateOp}.
 * The base handles listing in pages, reading by identity and counting.
 *
 * @param <O> the identity type of the managed objects
 * @param <D> the type of the managed objects
 */
public abstract class ManagerImpl<O extends ObjectIdentity, D> implements Manager {
	/**
	 * Operation ids that delegateOp dispatches on; the params array of each is laid out as
	 * delegateOp casts it.
	 */
	public static final int OP_LIST = 1001;
	public static final int OP_PAGE = 1002;
	public static final int OP_READ = 1003;
	public static final int OP_COUNT = 1004;

	/**
	 * @return the class id of the managed objects
	 */
	protected abstract int getDaoClassId();

	protected abstract ManagerEnum getManagerId();

	/**
	 * @return the position value of an identity used for paging (may be null)
	 */
	protected abstract Object getOffset(O oid);

	/**
	 * @return the member the pages are ordered by
	 */
	protected abstract FieldRef getMemberIdForPaging();

	protected abstract Filter createFilter(ObjectQuery query);

	/**
	 * @return the identity of a stored object
	 */
	protected abstract O createOid(DBIdent dbIdent, D dao);

	/**
	 * Runs an operation in a handler joining the parent's transaction. A failure is handed to the
	 * callback if there is one, else thrown.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T transactionalOp(ManagerCallback callback, DBIdent dbIdent, TransactionHandler parentHandler, int opId, Object[] params) {
		// An explicit dbIdent wins; with neither given, parentHandler must be non-null or this
		// throws NullPointerException.
		DBIdent ident = dbIdent != null ? dbIdent : parentHandler.getDBIdent();
		Object result = null;
		Throwable failure = null;
		// The new handler joins parentHandler's transaction when one is given.
		TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(ident, parentHandler);
		try {
			if (callback != null) {
				// The callback gets the handler before the transaction begins, so updateQuery and
				// afterOperation see the handler the operation runs in.
				callback.setTransactionHandler(tha);
			}
			// Begun here so that delegateOp always runs in a begun handler.
			tha.beginIfFirst();
			result = delegateOp(callback, tha, opId, params);
		} catch (RuntimeException ex) {
			failure = ex;
		} finally {
			// Cleanup runs before any failure is reported, so the transaction is closed before the
			// callback sees it or it is thrown.
			tha.cleanup();
		}
		if (failure == null) {
			// A failure recorded in the handler counts only if the operation itself threw nothing;
			// the operation's own exception takes precedence.
			failure = tha.getException();
		}
		// With a callback the failure is handed over, not thrown, and the result may then be null.
		if (callback != null) {
			callback.afterOperation(failure);
		} else if (failure != null) {
			DatabaseException.throwAsDatabaseException("[runtime]", failure);
		}
		// The caller's T must match what delegateOp returns for opId, or a ClassCastException
		// arises at the caller's assignment.
		return (T) result;
	}

	/**
	 * Carries out an operation in the given (begun) handler. Subclasses handle their own ids and
	 * pass the others here.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T delegateOp(ManagerCallback callback, TransactionHandler tha, int opId, Object[] params) {
		Object result;
		switch (opId) {
			case OP_LIST:
				// Params are {page, Integer first} for OP_LIST, {oid} for OP_READ and {filter} for
				// OP_COUNT; other types fail here with ClassCastException.
				result = opList(callback, tha, (PageImpl<O>) params[0], ((Integer) params[1]).intValue());
				break;
			case OP_READ:
				result = opRead(callback, tha, (O) params[0]);
				break;
			case OP_COUNT:
				result = Integer.valueOf(opCount(callback, tha, (Filter) params[0]));
				break;
			default:
				throw new DatabaseException("unknown operation " + opId + " of " + getClass().getName());
		}
		return (T) result;
	}

	/**
	 * @return the object as it should be handed to the caller; the default hands it as it is
	 */
	protected <T> T replicateResultIfNeeded(ManagerCallback callback, TransactionHandler parentHandler, T dao) {
		return dao;
	}

	protected Database getDatabase(TransactionHandler tha) {
		return DatabaseServiceImpl.getDatabase(tha.getDBIdent());
	}

	/**
	 * @return the query for the objects of this manager with the given filter and order
	 */
	protected Query newQuery(Filter filter, int orderMember, boolean ascending) {
		Query query = new QueryImpl(getDaoClassId());
		query.setFilter(filter);
		// A negative orderMember selects the paging member; if that is null too, the query stays
		// unordered.
		FieldRef order = orderMember >= 0 ? new Field(orderMember) : getMemberIdForPaging();
		if (order != null) {
			if (ascending) {
				query.getOrdering().ascending(order);
			} else {
				query.getOrdering().descending(order);
			}
		}
		return query;
	}

	@SuppressWarnings("unchecked")
	protected PageImpl<O> opList(ManagerCallback callback, TransactionHandler tha, PageImpl<O> page, int first) {
		Query query = newQuery(page.getFilter(), page.getOrderMember(), page.isAscending());
		if (callback != null) {
			// The callback may change the query before it runs.
			callback.updateQuery(query, OP_LIST, page);
		}
		List<O> all = new ArrayList<O>();
		// Every match is read and the page is cut in memory, so total is exact; the result is
		// closed by try-with-resources.
		try (QueryResult<Object> result = getDatabase(tha).executeQuery(tha, query, null, 0)) {
			for (Object found : result) {
				// Stored objects become identities through createOid; other values, such as
				// projections, through toIdentity.
				all.add(found instanceof DAO ? createOid(tha.getDBIdent(), (D) found) : (O) toIdentity(tha.getDBIdent(), found));
			}
		}
		// first is clamped to 0..size: -5 gives 0, and 30 with 20 hits gives 20, an empty page at
		// the end.
		int start = Math.max(0, Math.min(first, all.size()));
		// A page size of 0 or less takes every entry. With 45 hits, first 40 and size 20, the
		// entries are 40 to 44.
		int end = page.getPageSize() > 0 ? Math.min(all.size(), start + page.getPageSize()) : all.size();
		// The sublist is copied, so the page does not hold a view of the full list.
		page.setEntries(new ArrayList<O>(all.subList(start, end)), start, all.size());
		return page;
	}

	/**
	 * Turns a projected value into an identity; managers listing projections override this.
	 */
	protected ObjectIdentity toIdentity(DBIdent dbIdent, Object value) {
		return new ObjectIdentityImpl<Object>(dbIdent, value);
	}

	/**
	 * @return the stored object of the identity, null if there is none
	 */
	protected D opRead(ManagerCallback callback, TransactionHandler tha, O oid) {
		// The default refuses; managers that support reading by identity override this.
		throw new DatabaseException("reading by identity is not supported by " + getClass().getName());
	}

	protected int opCount(ManagerCallback callback, TransactionHandler tha, Filter filter) {
		Query query = newQuery(filter, -1, true);
		if (callback != null) {
			callback.updateQuery(query, OP_COUNT, filter);
		}
		return getDatabase(tha).count(tha, query);
	}

	// ---- public operations ----

	public Page<O> list(DBIdent dbIdent, TransactionHandler parentHandler, Filter filter, int pageSize, ManagerCallback callback) {
		// Default order, ascending, starting with the first page.
		return list(dbIdent, parentHandler, filter, pageSize, callback, -1, true, false);
	}

	/**
	 * @param orderMember the member to order by, -1 for the default order
	 * @param fromBottom true to start with the last page
	 */
	public Page<O> list(DBIdent dbIdent, TransactionHandler parentHandler, Filter filter, int pageSize, ManagerCallback callback,
	                    int orderMember, boolean ascending, boolean fromBottom) {
		PageImpl<O> page = new PageImpl<O>(dbIdent, filter, pageSize, orderMember, ascending);
		PageImpl<O> result = transactionalOp(callback, dbIdent, parentHandler, OP_LIST, new Object[] {page, Integer.valueOf(0)});
		// Jumps to the last page only if the first page does not already hold everything; this
		// runs a second transaction.
		if (fromBottom && result != null && result.moreDown()) {
			result = bottom(parentHandler, result, callback);
		}
		return result;
	}

	public Page<O> pageDown(TransactionHandler parentHandler, Page<O> page, ManagerCallback callback) {
		PageImpl<O> current = (PageImpl<O>) page;
		return transactionalOp(callback, current.getDbIdent(), parentHandler, OP_LIST,
		                       new Object[] {current, Integer.valueOf(current.getFirst() + current.size())});
	}

	public Page<O> pageUp(TransactionHandler parentHandler, Page<O> page, ManagerCallback callback) {
		PageImpl<O> current = (PageImpl<O>) page;
		return transactionalOp(callback, current.getDbIdent(), parentHandler, OP_LIST,
		                       new Object[] {current, Integer.valueOf(Math.max(0, current.getFirst() - current.getPageSize()))});
	}

	public Page<O> top(TransactionHandler parentHandler, Page<O> page, ManagerCallback callback) {
		PageImpl<O> current = (PageImpl<O>) page;
		return transactionalOp(callback, current.getDbIdent(), parentHandler, OP_LIST, new Object[] {current, Integer.valueOf(0)});
	}

	public PageImpl<O> bottom(TransactionHandler parentHandler, Page<O> page, ManagerCallback callback) {
		PageImpl<O> current = (PageImpl<O>) page;
		// A page size of 0 or less counts as 1 here, which avoids a division by zero.
		int size = Math.max(1, current.getPageSize());
		// Start of the last page: total 45, size 20 gives (44 / 20) * 20 = 40; total 40 gives 20.
		int first = current.getTotal() == 0 ? 0 : ((current.getTotal() - 1) / size) * size;
		return transactionalOp(callback, current.getDbIdent(), parentHandler, OP_LIST, new Object[] {current, Integer.valueOf(first)});
	}

	/**
	 * @return the object of the identity (null if there is none)
	 */
	public D read(TransactionHandler parentHandler, ObjectIdentity oid, ManagerCallback callback) {
		// The identity's database takes precedence over the handler's.
		DBIdent ident = oid.getDbIdent() != null ? oid.getDbIdent() : parentHandler.getDBIdent();
		D result = transactionalOp(callback, ident, parentHandler, OP_READ, new Object[] {oid});
		return replicateResultIfNeeded(callback, parentHandler, result);
	}

	public D read(TransactionHandler parentHandler, ObjectIdentity oid, Object callback) {
		// Anything that is not a ManagerCallback counts as no callback.
		return read(parentHandler, oid, callback instanceof ManagerCallback ? (ManagerCallback) callback : null);
	}

	public int count(DBIdent dbIdent, TransactionHandler parentHandler, Filter filter, ManagerCallback callback) {
		Integer result = transactionalOp(callback, dbIdent, parentHandler, OP_COUNT, new Object[] {filter});
		// Null when the failure went to the callback instead of being thrown.
		return result == null ? 0 : result.intValue();
	}
}
