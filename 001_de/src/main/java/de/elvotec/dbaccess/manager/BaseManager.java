package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.QueryResult;

import java.util.Collection;

/**
 * The plain data operations on a database, with the database given by ident.
 */
public class BaseManager {

	public DAO makePersistent(DBIdent dbIdent, TransactionHandler tha, DAO dao, int visitGroup) {
		return ManagerHelper.getDatabase(dbIdent, tha).makePersistent(tha, dao, visitGroup);
	}

	public void delete(DBIdent dbIdent, TransactionHandler tha, DAO dao, int visitGroup) {
		if (dao != null) {
			ManagerHelper.getDatabase(dbIdent, tha).delete(tha, dao, visitGroup);
		}
	}

	public void delete(DBIdent dbIdent, TransactionHandler tha, Collection<? extends DAO> daos, int visitGroup) {
		ManagerHelper.deleteAll(dbIdent, tha, daos, visitGroup);
	}

	public Object getFirst(DBIdent dbIdent, TransactionHandler tha, Query query, Object params, int visitGroup) {
		return ManagerHelper.getDatabase(dbIdent, tha).getFirst(tha, query, params, visitGroup);
	}

	public <T> QueryResult<T> executeQuery(DBIdent dbIdent, TransactionHandler tha, Query query, Object params, int visitGroup) {
		return ManagerHelper.getDatabase(dbIdent, tha).executeQuery(tha, query, params, visitGroup);
	}

	public <T> QueryResult<T> getAll(DBIdent dbIdent, TransactionHandler tha, int daoClassId, int visitGroup) {
		return ManagerHelper.getDatabase(dbIdent, tha).getAll(tha, daoClassId, visitGroup);
	}

	/**
	 * Queries in a language of the database product (e.g. OQL) are not offered by the object store.
	 *
	 * @throws DatabaseException always
	 */
	public Object executeDBDependentQuery(DBIdent dbIdent, TransactionHandler tha, String language, String queryText) {
		throw new DatabaseException("queries in " + language + " are not supported by the object store: " + queryText);
	}
}
