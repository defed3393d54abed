package de.elvotec.idea.bb.user.imex;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnector;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;

import java.util.TreeMap;

/**
 * The iolet of the standard user import connectors (alias IUSERSTDIMCONN): finds the import
 * connectors (stored in the master database, found by alias) for the planned tasks
 * ({@link de.elvotec.idea.asynch.PlannedTaskUtils}) and the scheduled standard user import
 * ({@link de.elvotec.idea.asynch.SchedulableFactory}).
 */
public class StandardImportConnectorIolet extends BaseIolet implements InternalLicensedObject {

	/** The base module, as the other internal iolets of the user repository. */
	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the standard import connector of the alias (request value), else a message
	 */
	public IoletResponse doSelectStandardImportConnector(IoletSession session, IoletRequest request) throws Exception {
		String alias = request.getValue();
		StandardImportConnector connector;
		// Connectors live in the master database, not the user database the user group iolet works
		// on.
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
			tha.beginIfFirst();
			connector = ManagerService.getUserStandardImportConnectorManager().getConnectorByAlias(DBIdent.RDEMASTER, tha, alias);
		}
		// An unknown alias gives an error message instead of an exception, so callers must check
		// which kind of value the response holds.
		if (connector == null) {
			return new IoletResponseImpl(new Message(2, 0, "", "unknown standard import connector " + alias));
		}
		return new IoletResponseImpl(connector);
	}

	/**
	 * @return the map alias to standard import connector of all stored standard import
	 *         connectors, ordered by alias
	 */
	public IoletResponse doSelectStandardImportConnectors(IoletSession session, IoletRequest request) throws Exception {
		// TreeMap keeps the result ordered by alias; with a duplicate alias, the connector read
		// last replaces the earlier one.
		TreeMap<String, StandardImportConnector> connectors = new TreeMap<String, StandardImportConnector>();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
			tha.beginIfFirst();
			// The iterator closes before the transaction handler, since try-with-resources closes
			// in reverse order.
			try (QueryResult<StandardImportConnector> iter = ManagerService.getUserStandardImportConnectorManager().getConnectorIterator(DBIdent.RDEMASTER, tha)) {
				while (iter.hasNext()) {
					StandardImportConnector connector = iter.next();
					// Connectors without alias are skipped: a TreeMap with natural ordering throws
					// on a null key.
					if (connector.getAlias() != null) {
						connectors.put(connector.getAlias(), connector);
					}
				}
			}
		}
		return new IoletResponseImpl(connectors);
	}
}
