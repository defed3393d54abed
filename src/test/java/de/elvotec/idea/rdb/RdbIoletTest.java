/*
 * Calls the RDB iolet's query and update methods directly, with requests shaped like the connector
 * service's, on a connector written into the registry that points at the program's database. start
 * registers the connector and then recreates the test table through the iolet itself, so setup
 * already depends on the update path. stop drops the table and removes the connector, and stops
 * the program even when that cleanup fails. One test writes with parameterised statements and
 * reads back; the other checks the message codes for failing input.
 */
package de.elvotec.idea.rdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.apiutil.common.connector.RdbConnectorData;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.dynament.RdbDynaMentParam;
import de.elvotec.xmaps.dynament.RdbStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The RDB iolet IRDB (QueryDatabase, UpdateDatabase) as the RDB connector service sends it
 * (parameters COA_RDBConnectorData, alias, sql, statements), on a connector of the started
 * program's registry that points at the program's MariaDB.
 */
class RdbIoletTest {

	private static RunningProgram program;
	private static RegistryService registry;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("rdbiolet-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		// The connector must be committed before the table is created, because update finds it
		// only by its alias in the registry.
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler rdb = block.getParameterHandler("reddot.idea.rdb.services.junitrdbiolet");
			rdb.setParameter("driver", "org.mariadb.jdbc.Driver");
			rdb.setParameter("url", SysProp.getProperty("reddot.dbsupport.jdbc.url"));
			rdb.setParameter("login", SysProp.getProperty("reddot.dbsupport.jdbc.user"));
			block.commitOnCleanup();
		}
		// Dropping first keeps a table left over from an aborted run from breaking the CREATE.
		update(null, "DROP TABLE IF EXISTS junit_rdbiolet");
		update(null, "CREATE TABLE junit_rdbiolet (id INT, name VARCHAR(20))");
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			update(null, "DROP TABLE IF EXISTS junit_rdbiolet");
			try (RegistryModificationBlock block = registry.beginModification()) {
				block.getParameterHandler().removeAttribute("reddot.idea.rdb.services.junitrdbiolet");
				block.commitOnCleanup();
			}
		} finally {
			program.stop();
		}
	}

	/** the request as RdbConnectorService.executeRequest builds it */
	private static Serializable call(String method, RdbConnectorData data, String alias, String sql, List<RdbStatement> statements) throws Exception {
		// The (String) null cast selects the constructor overload; the request value stays empty,
		// and everything travels in parameters.
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IRDB, method, (String) null);
		request.setParameter("COA_RDBConnectorData", data);
		request.setParameter("alias", alias);
		request.setParameter("sql", sql);
		request.setParameter("statements", (Serializable) statements);
		RdbIolet iolet = new RdbIolet();
		// Any method other than QueryDatabase is routed to doUpdateDatabase.
		return "QueryDatabase".equals(method) ? iolet.doQueryDatabase(session, request).getValue() : iolet.doUpdateDatabase(session, request).getValue();
	}

	private static Serializable update(List<RdbStatement> statements, String sql) throws Exception {
		// Passes no connector data, so the iolet has to find the connector by its alias.
		return call("UpdateDatabase", null, "junitrdbiolet", sql, statements);
	}

	private static RdbDynaMentParam param(RdbDynaMentParam.Type type, Object value) {
		RdbDynaMentParam param = new RdbDynaMentParam();
		param.setType(type);
		// Integer values go to setIntegerValue and anything else is cast to String, so any other
		// type throws ClassCastException.
		if (value instanceof Integer) {
			param.setIntegerValue((Integer) value);
		} else {
			param.setStringValue((String) value);
		}
		return param;
	}

	@Test
	void statementsWithParametersAreStoredAndQueried() throws Exception {
		// as RdbRequestImpl queues them: positional parameters, no extracted names
		List<RdbStatement> inserts = new ArrayList<>();
		for (int id = 1; id <= 2; id++) {
			List<RdbDynaMentParam> params = new ArrayList<>();
			params.add(param(RdbDynaMentParam.Type.INTEGER, id));
			params.add(param(RdbDynaMentParam.Type.STRING, "name" + id));
			// Each insert binds id and name by position, so id 2 becomes (2, "name2"); no
			// extracted names are given.
			inserts.add(new RdbStatement("INSERT INTO junit_rdbiolet (id, name) VALUES (?, ?)", params, null));
		}
		RdbResponse updated = (RdbResponse) update(inserts, null);
		// A count of 2 matches the two statements.
		assertEquals(2, updated.getResultCount());
		assertArrayEquals(new String[] { "1" }, updated.getRow(1, 0));

		// the connector given as data, as the connector service sends it
		RdbConnectorData data = RdbIolet.getConnectorData(session, "junitrdbiolet");
		RdbResponse rows = (RdbResponse) call("QueryDatabase", data, "junitrdbiolet", "SELECT id, name FROM junit_rdbiolet WHERE id >= 1 ORDER BY id", null);
		assertEquals("id", rows.getDescription(0, 0));
		assertEquals("name", rows.getDescription(0, 1));
		// Both inserted rows come back ordered by id, with their values as strings.
		assertEquals(2, rows.getRowCount());
		assertArrayEquals(new String[] { "2", "name2" }, rows.getRow(0, 1));
		assertEquals("SELECT id, name FROM junit_rdbiolet WHERE id >= 1 ORDER BY id", rows.getStatement(0, 0));

		// a response that is being read still goes over the wire
		assertArrayEquals(new String[] { "1", "name1" }, rows.nextRow());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(rows);
		}
		RdbResponse copy = (RdbResponse) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The copy starts again at the first row while the original goes on to the second, so the
		// read position is not carried through serialisation.
		assertArrayEquals(new String[] { "1", "name1" }, copy.nextRow());
		assertArrayEquals(new String[] { "2", "name2" }, rows.nextRow());
	}

	@Test
	void unknownConnectorFailingSqlAndMissingStatementAreMessages() throws Exception {
		// A missing connector, failing SQL and an update with neither sql nor statements each come
		// back as a Message value, not as an exception.
		Serializable unknown = call("QueryDatabase", null, "junitnosuchconnector", "SELECT 1", null);
		assertEquals("RDB0001W", ((Message) unknown).getCode());
		Serializable failed = call("QueryDatabase", null, "junitrdbiolet", "SELECT nosuchcolumn FROM junit_rdbiolet", null);
		assertEquals("RDB0004E", ((Message) failed).getCode());
		assertFalse(((Message) failed).isSuccess());
		Serializable none = update(null, null);
		assertEquals("RDB0005E", ((Message) none).getCode());
	}
}
