package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOHelper;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers shared by the managers.
 */
public final class ManagerHelper {

	/**
	 * A condition on objects of a type.
	 */
	public interface Condition<T> {
		boolean matches(T object);
	}

	private ManagerHelper() {
	}

	/**
	 * @param dbIdent the database, null for the one of the handler
	 * @return the open database
	 */
	public static Database getDatabase(DBIdent dbIdent, TransactionHandler tha) {
		// Falls back to the handler's database, and to RDEMASTER without a handler.
		DBIdent ident = dbIdent != null ? dbIdent : (tha == null ? DBIdent.RDEMASTER : tha.getDBIdent());
		Database open = ident.getDatabase();
		// A closed database held by the ident is replaced by one from the database service.
		return open != null && !open.isClosed() ? open : DatabaseServiceImpl.getDatabase(ident);
	}

	/**
	 * Deletes all given objects.
	 */
	public static void deleteAll(DBIdent dbIdent, TransactionHandler tha, Collection<? extends DAO> daos, int visitGroup) {
		if (daos == null) {
			return;
		}
		Database database = getDatabase(dbIdent, tha);
		// Iterates a copy, in case a delete changes the given collection.
		for (DAO dao : new ArrayList<DAO>(daos)) {
			// Null entries are skipped.
			if (dao != null) {
				database.delete(tha, dao, visitGroup);
			}
		}
	}

	/**
	 * @return the stored objects of the type that fulfil the condition (all for a null condition)
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> select(DBIdent dbIdent, TransactionHandler tha, Class<T> type, Condition<? super T> condition) {
		List<T> result = new ArrayList<T>();
		Database database = getDatabase(dbIdent, tha);
		// Reads every stored object of the class id and filters in memory, so the cost grows with
		// the number stored. The cursor is closed on leaving.
		try (QueryResult<Object> all = database.getAll(tha, DAOHelper.getDaoClassId(type), 0)) {
			for (Object found : all) {
				// isInstance guards the unchecked casts.
				if (type.isInstance(found) && (condition == null || condition.matches((T) found))) {
					result.add((T) found);
				}
			}
		}
		return result;
	}

	/**
	 * @return the first stored object of the type that fulfils the condition, null if none
	 */
	public static <T> T selectFirst(DBIdent dbIdent, TransactionHandler tha, Class<T> type, Condition<? super T> condition) {
		List<T> found = select(dbIdent, tha, type, condition);
		// First in the order the database returns; further matches are ignored.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * @return true if both strings are equal (null equals null)
	 */
	public static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
