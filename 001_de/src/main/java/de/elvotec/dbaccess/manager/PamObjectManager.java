/*
 * Gives managers of one PamObject subtype guid lookup, selection by condition, listing, storing
 * and deleting. The class object passed by the subclass constructor is handed to ManagerHelper,
 * which reads all stored objects of that type and keeps those that match a condition. The writing
 * methods open a transaction handler derived from the caller's one, call beginIfFirst, mark it
 * with commitOnCleanup and close it by try-with-resources.
 */
package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.query.QueryResultImpl;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;

import java.util.List;

/**
 * Base of the managers of one kind of {@link PamObject}, found by guid.
 *
 * @param <T> the managed type
 */
public abstract class PamObjectManager<T extends PamObject> extends BaseManager {
	/**
	 * Used both to pick the stored class id and to drop objects that are not of this type.
	 */
	private final Class<T> type;

	protected PamObjectManager(Class<T> type) {
		this.type = type;
	}

	protected Class<T> getType() {
		return type;
	}

	public T getByGuidString(DBIdent dbIdent, TransactionHandler tha, final String guid) {
		return selectFirst(dbIdent, tha, new ManagerHelper.Condition<T>() {
			public boolean matches(T object) {
				return guid != null && guid.equals(object.getGuidString());
			}
		});
	}

	public void deleteByGuidString(DBIdent dbIdent, TransactionHandler parentHandler, String guid) {
		// The derived handler is closed here even when the lookup or the delete throws.
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			T found = getByGuidString(dbIdent, tha, guid);
			// An unknown or null guid deletes nothing and raises no error.
			if (found != null) {
				ManagerHelper.getDatabase(dbIdent, tha).delete(tha, found, 0);
			}
			tha.commitOnCleanup();
		}
	}

	protected T selectFirst(DBIdent dbIdent, TransactionHandler tha, ManagerHelper.Condition<T> condition) {
		return ManagerHelper.selectFirst(dbIdent, tha, type, condition);
	}

	protected List<T> select(DBIdent dbIdent, TransactionHandler tha, ManagerHelper.Condition<T> condition) {
		return ManagerHelper.select(dbIdent, tha, type, condition);
	}

	/**
	 * @return all stored objects of the type
	 */
	public QueryResult<T> iterator(DBIdent dbIdent, TransactionHandler tha) {
		// Loads the whole list into memory before wrapping it; the label names the type, e.g. "all
		// BLOB".
		return new QueryResultImpl<T>(select(dbIdent, tha, null), "all " + type.getSimpleName());
	}

	/**
	 * Stores the object in its own (or the parent's) transaction and commits.
	 */
	@SuppressWarnings("unchecked")
	protected T store(DBIdent dbIdent, TransactionHandler parentHandler, T object) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			// Returns what makePersistent gives back, not the argument, so callers should continue
			// with the returned object.
			T result = (T) ManagerHelper.getDatabase(dbIdent, tha).makePersistent(tha, object, 0);
			tha.commitOnCleanup();
			return result;
		}
	}

	protected void remove(DBIdent dbIdent, TransactionHandler parentHandler, T object) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			database.delete(tha, object, 0);
			tha.commitOnCleanup();
		}
	}
}
