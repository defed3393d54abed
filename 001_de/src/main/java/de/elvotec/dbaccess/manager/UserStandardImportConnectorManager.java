/*
 * Connects StandardImportConnector objects to the inherited PamObjectManager operations for
 * iterating, storing, removing and selecting the first match. Lookup by alias compares the given
 * alias with each connector's alias.
 */
package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnector;

/**
 * Stores the user import connectors, found by alias.
 */
public class UserStandardImportConnectorManager extends PamObjectManager<StandardImportConnector> {

	public UserStandardImportConnectorManager() {
		// Hands the connector class to PamObjectManager, whose iterator, selectFirst, store and
		// remove calls are used below.
		super(StandardImportConnector.class);
	}

	public QueryResult<StandardImportConnector> getConnectorIterator(DBIdent dbIdent, TransactionHandler tha) {
		return iterator(dbIdent, tha);
	}

	public StandardImportConnector getConnectorByAlias(DBIdent dbIdent, TransactionHandler tha, final String alias) {
		return selectFirst(dbIdent, tha, new ManagerHelper.Condition<StandardImportConnector>() {
			public boolean matches(StandardImportConnector connector) {
				// With a null alias no connector matches. Otherwise the comparison is exact and
				// case-sensitive, via String.equals.
				return alias != null && alias.equals(connector.getAlias());
			}
		});
	}

	public StandardImportConnector insertStandardImportConnector(DBIdent dbIdent, TransactionHandler tha, StandardImportConnector connector) {
		return store(dbIdent, tha, connector);
	}

	public void deleteConnector(DBIdent dbIdent, TransactionHandler tha, StandardImportConnector connector) {
		remove(dbIdent, tha, connector);
	}
}
