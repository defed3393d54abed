/*
 * Stores, lists, finds by alias and deletes ExportConnector objects through the inherited
 * PamObjectManager methods.
 */
package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.bb.user.imex.ExportConnector;

/**
 * Stores the user export connectors, found by alias.
 */
public class UserExportConnectorManager extends PamObjectManager<ExportConnector> {

	public UserExportConnectorManager() {
		super(ExportConnector.class);
	}

	/**
	 * Lists every connector, read fully into memory first.
	 */
	public QueryResult<ExportConnector> getConnectorIterator(DBIdent dbIdent, TransactionHandler tha) {
		return iterator(dbIdent, tha);
	}

	public ExportConnector getConnectorByAlias(DBIdent dbIdent, TransactionHandler tha, final String alias) {
		// A null alias gives null; if several connectors share an alias, the first one read is
		// returned.
		return selectFirst(dbIdent, tha, new ManagerHelper.Condition<ExportConnector>() {
			public boolean matches(ExportConnector connector) {
				return alias != null && alias.equals(connector.getAlias());
			}
		});
	}

	/**
	 * Persists in its own or the caller's transaction and returns the stored object.
	 */
	public ExportConnector insertExportConnector(DBIdent dbIdent, TransactionHandler tha, ExportConnector connector) {
		return store(dbIdent, tha, connector);
	}

	public void deleteConnector(DBIdent dbIdent, TransactionHandler tha, ExportConnector connector) {
		remove(dbIdent, tha, connector);
	}
}
