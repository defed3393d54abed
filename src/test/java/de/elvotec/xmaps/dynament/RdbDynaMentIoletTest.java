/*
 * Registers a connector alias, junitxrdb, whose driver, url and login point at the program's own
 * MariaDB, then calls RdbDynaMentIolet directly. call fills an IoletRequestImpl with the
 * parameters the rdb dynament sends and dispatches on its mode to the query, statement or update
 * method, returning the response value: an Element for results, a Message for failures. start
 * drops and creates the table junit_xrdb that all tests share; stop drops it and removes the
 * registry entry, with program.stop in a finally block so the program stops even when that cleanup
 * throws. Only the insert test writes rows, and the statement test's update matches none of them.
 */
package de.elvotec.xmaps.dynament;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The RDB dynament's iolet XRDB (QueryDatabase, UpdateDatabase, StatementDatabase) in the request form of
 * XmlRdbDynaMent (value the connector alias; sql, row, chunk, chunksize, item-tag, maxrows,
 * timeout, statements) on a connector of the started program pointing at its MariaDB.
 */
class RdbDynaMentIoletTest {

	private static RunningProgram program;
	private static RegistryService registry;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("rdbdynament-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		// An iolet session of pool type IDEA, independent of any weblet session.
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		// The connector entry is committed when the block closes, before the first call needs the
		// alias.
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler rdb = block.getParameterHandler("reddot.idea.rdb.services.junitxrdb");
			rdb.setParameter("driver", "org.mariadb.jdbc.Driver");
			// Url and login come from the program's own JDBC system properties; no password is set
			// on the connector.
			rdb.setParameter("url", SysProp.getProperty("reddot.dbsupport.jdbc.url"));
			rdb.setParameter("login", SysProp.getProperty("reddot.dbsupport.jdbc.user"));
			block.commitOnCleanup();
		}
		// Dropping first lets CREATE succeed even when a table of that name already exists.
		call("Update", "junitxrdb", "DROP TABLE IF EXISTS junit_xrdb", null, null, null, 1, 1000);
		call("Update", "junitxrdb", "CREATE TABLE junit_xrdb (id INT, name VARCHAR(20))", null, null, null, 1, 1000);
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			call("Update", "junitxrdb", "DROP TABLE IF EXISTS junit_xrdb", null, null, null, 1, 1000);
			try (RegistryModificationBlock block = registry.beginModification()) {
				block.getParameterHandler().removeAttribute("reddot.idea.rdb.services.junitxrdb");
				block.commitOnCleanup();
			}
		} finally {
			// Stops the program even when dropping the table or editing the registry throws.
			program.stop();
		}
	}

	/** the request as XmlRdbDynaMent.processMode builds it */
	private static Serializable call(String mode, String alias, String sql, List<RdbStatement> statements, String row, String itemTag, int chunk, int chunksize) throws Exception {
		// The method name is the mode plus "Database", e.g. "Update" becomes "UpdateDatabase"; the
		// alias names the connector.
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XRDB, mode + "Database", alias);
		request.setParameter("sql", sql);
		request.setParameter("row", row);
		// chunk is the 1-based number of the chunk wanted and chunksize its row count: over three
		// rows, chunk 2 of size 2 holds only the third row.
		request.setParameter("chunk", chunk);
		request.setParameter("chunksize", chunksize);
		request.setParameter("item-tag", itemTag);
		request.setParameter("maxrows", "0");
		request.setParameter("timeout", -1);
		request.setParameter("executeExplain", null);
		// Column names come back in lower case: SELECT ID, NAME answers elements id and name.
		request.setParameter("columnname.tolowercase", "true");
		if (statements != null) {
			// The cast is needed because the declared type List is not Serializable; the lists
			// passed in are serializable.
			request.setParameter("statements", (Serializable) statements);
		}
		RdbDynaMentIolet iolet = new RdbDynaMentIolet();
		// Any mode other than Query or Statement, here Update, goes to doUpdateDatabase.
		return "Query".equals(mode) ? iolet.doQueryDatabase(session, request).getValue()
				: "Statement".equals(mode) ? iolet.doStatementDatabase(session, request).getValue() : iolet.doUpdateDatabase(session, request).getValue();
	}

	@Test
	void insertedRowsAreAnsweredAsXmlInChunks() throws Exception {
		// rd:statement with named rd:param, as buildRdbStatements hands them on
		List<RdbStatement> inserts = new ArrayList<>();
		for (int id = 1; id <= 3; id++) {
			RdbDynaMentParam idParam = new RdbDynaMentParam();
			idParam.setName("id");
			idParam.setType(RdbDynaMentParam.Type.INTEGER);
			idParam.setIntegerValue(id);
			RdbDynaMentParam nameParam = new RdbDynaMentParam();
			nameParam.setName("name");
			nameParam.setType(RdbDynaMentParam.Type.STRING);
			nameParam.setStringValue("n" + id);
			// The SQL places name before id while the parameters are listed id first; the third
			// list names the placeholders in order, so each value is bound by its parameter name.
			inserts.add(new RdbStatement("INSERT INTO junit_xrdb (name, id) VALUES (?, ?)", List.of(idParam, nameParam), List.of("name", "id")));
		}
		Element updated = IoletUtils.getNodeValue(new de.elvotec.idea.bb.iolet.support.IoletResponseImpl(call("Update", "junitxrdb", null, inserts, null, null, 1, 1000)));
		// One row per statement, three statements, so count 3.
		assertEquals("3", updated.getAttribute("count"));

		// Row tag "line" with chunk 2 of size 2 over the three rows.
		Element rows = IoletUtils.getNodeValue(new de.elvotec.idea.bb.iolet.support.IoletResponseImpl(
				call("Query", "junitxrdb", "SELECT ID, NAME FROM junit_xrdb ORDER BY id", null, "line", null, 2, 2)));
		// the second chunk of two rows holds the third row only
		assertEquals("1", rows.getAttribute("count"));
		// The only child of the result is the row element named by row.
		Element line = (Element) rows.getFirstChild();
		assertEquals("line", line.getTagName());
		assertEquals("3", line.getElementsByTagName("id").item(0).getTextContent());
		assertEquals("n3", line.getElementsByTagName("name").item(0).getTextContent());

		// With no row tag but item-tag "col", each row holds one col element per column, named by
		// its name attribute.
		Element items = IoletUtils.getNodeValue(new de.elvotec.idea.bb.iolet.support.IoletResponseImpl(
				call("Query", "junitxrdb", "SELECT name FROM junit_xrdb ORDER BY id", null, null, "col", 1, 1000)));
		assertEquals("3", items.getAttribute("count"));
		// First row, then its first column.
		Element first = (Element) items.getFirstChild().getFirstChild();
		assertEquals("col", first.getTagName());
		assertEquals("name", first.getAttribute("name"));
		assertEquals("n1", first.getTextContent());
	}

	@Test
	void statementAnswersTheRowsOfASelectUnderResultAndTheCountOfAnUpdate() throws Exception {
		// as the online report's rdb dynament in statement mode, which reads the rows under "result"
		Element rows = IoletUtils.getNodeValue(new de.elvotec.idea.bb.iolet.support.IoletResponseImpl(
				call("Statement", "junitxrdb", "SELECT 7 AS seven", null, null, null, 1, 1000)));
		// A SELECT through the statement mode answers its rows under a result element.
		assertEquals("result", rows.getTagName());
		assertEquals("1", rows.getAttribute("count"));
		assertEquals("7", rows.getElementsByTagName("seven").item(0).getTextContent());

		Element updated = IoletUtils.getNodeValue(new de.elvotec.idea.bb.iolet.support.IoletResponseImpl(
				call("Statement", "junitxrdb", "UPDATE junit_xrdb SET name = 'x' WHERE id = -1", null, null, null, 1, 1000)));
		assertEquals("rdb", updated.getTagName());
		// No row has id -1, so the update answers an rdb element with count 0.
		assertEquals("0", updated.getAttribute("count"));
	}

	@Test
	void unknownConnectorAndFailingSqlAreMessages() throws Exception {
		// Both failures come back as Message values rather than exceptions; an Element value would
		// make the cast throw ClassCastException.
		assertEquals("RDB0001W", ((Message) call("Query", "junitnosuchconnector", "SELECT 1", null, null, null, 1, 1000)).getCode());
		assertEquals("RDB0004E", ((Message) call("Query", "junitxrdb", "SELECT nosuchcolumn FROM junit_xrdb", null, null, null, 1, 1000)).getCode());
	}
}
