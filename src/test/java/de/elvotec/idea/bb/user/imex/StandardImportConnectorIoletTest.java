/*
 * Stores one standard import connector under a fixed alias in the master database, asks the iolet
 * for it in the two ways its callers do, and deletes it again at the end. The connector is
 * inserted and committed in a transaction of its own before any test runs. The list request must
 * show the alias as a key of the returned map, the single request must return the stored
 * description, and an unknown alias must yield a Message instead of a connector. The program is
 * started before the session and database calls and stopped only after the cleanup transaction.
 */
package de.elvotec.idea.bb.user.imex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnector;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.message.Message;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The standard import connector iolet IUSERSTDIMCONN, called as the planned task list and the
 * scheduled standard user import call it; the licence refusal is checked for every alias by
 * IoletWebletAliasTest.
 */
class StandardImportConnectorIoletTest {
	/**
	 * The alias the connector is stored, listed, selected and deleted by; stop deletes whatever
	 * connector this alias resolves to.
	 */
	private static final String ALIAS = "junit-import-connector";

	private static RunningProgram program;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		// Started first, because the session and the manager calls below are made inside the
		// running program.
		program = RunningProgram.start("stdimportconnectoriolet-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		StandardImportConnector connector = BAO.StandardImportConnector().newStandardImportConnector();
		connector.setAlias(ALIAS);
		connector.setDescription("nightly import");
		// beginIfFirst opens the transaction and commitOnCleanup has it committed when the handler
		// is closed at the end of the try block, so the connector is stored before the tests run.
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
			tha.beginIfFirst();
			ManagerService.getUserStandardImportConnectorManager().insertStandardImportConnector(DBIdent.RDEMASTER, tha, connector);
			tha.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() {
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
			tha.beginIfFirst();
			// The connector is looked up again by its alias, because the instance inserted in
			// start is not kept in a field.
			StandardImportConnector connector = ManagerService.getUserStandardImportConnectorManager().getConnectorByAlias(DBIdent.RDEMASTER, tha, ALIAS);
			ManagerService.getUserStandardImportConnectorManager().deleteConnector(DBIdent.RDEMASTER, tha, connector);
			tha.commitOnCleanup();
		}
		// Stopped only after the cleanup, which still uses the program's database access.
		program.stop();
	}

	@Test
	void storedConnectorsAreListedByAliasAndFoundByTheirAlias() throws Exception {
		StandardImportConnectorIolet iolet = new StandardImportConnectorIolet();

		// as PlannedTaskUtils lists the standard import jobs
		IoletRequest list = new IoletRequestImpl(IoletCache.IoletAlias.IUSERSTDIMCONN, "SelectStandardImportConnectors", null);
		// The list answer is a map keyed by alias; only containsKey with the alias string is used,
		// so the map's exact key and value types do not matter here.
		Map<?, ?> connectors = (Map<?, ?>) iolet.doSelectStandardImportConnectors(session, list).getValue();
		assertTrue(connectors.containsKey(ALIAS), connectors.toString());

		// as SchedulableFactory builds the import task of the job's task id
		IoletRequest select = new IoletRequestImpl(IoletCache.IoletAlias.IUSERSTDIMCONN, "SelectStandardImportConnector", ALIAS);
		// Selecting by alias returns the stored connector, so the description set in start comes
		// back unchanged.
		StandardImportConnector connector = iolet.doSelectStandardImportConnector(session, select).getValue();
		assertEquals("nightly import", connector.getDescription());
	}

	@Test
	void unknownAliasIsAnsweredWithAMessage() throws Exception {
		IoletRequest select = new IoletRequestImpl(IoletCache.IoletAlias.IUSERSTDIMCONN, "SelectStandardImportConnector", "junit-no-such-connector");
		// For an alias with no connector, the response value is a Message rather than a connector
		// or an exception.
		assertInstanceOf(Message.class, new StandardImportConnectorIolet().doSelectStandardImportConnector(session, select).getValue());
	}
}
