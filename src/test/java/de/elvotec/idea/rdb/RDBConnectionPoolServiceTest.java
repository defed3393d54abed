/*
 * Starts the program, builds RDB connector data on the database named by the program's JDBC system
 * properties, and takes connections from RDBConnectionPoolService. One test reuses pooled
 * connections, one checks that shutting down a per-user pool closes its server-side connection,
 * and one checks that an inactive pool gives none. Each test uses its own alias as pool key, so
 * the pools do not share state.
 */
package de.elvotec.idea.rdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.RdbConnectorData;
import de.elvotec.idea.locale.SysProp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Takes connections of an RDB connector (configured as in reddot.idea.rdb.services.&lt;alias&gt;)
 * from the connection pools of the started program's {@link RDBConnectionPoolService}.
 */
class RDBConnectionPoolServiceTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("rdbpool-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/** the connector on the MariaDB of the program's settings */
	private static RdbConnectorData connector(String alias, boolean poolActive) {
		// The alias becomes the pool key that shutdownPool later receives. The maximum of two
		// connections lets the first test hold two at once.
		Attribute attr = BAO.Attribute().newAttribute(alias);
		BAO.Attribute().setAttrValue(attr, "driver", "org.mariadb.jdbc.Driver");
		BAO.Attribute().setAttrValue(attr, "url", SysProp.getProperty("reddot.dbsupport.jdbc.url"));
		BAO.Attribute().setAttrValue(attr, "login", SysProp.getProperty("reddot.dbsupport.jdbc.user"));
		BAO.Attribute().setAttrValue(attr, "poolMaximumConnections", "2");
		BAO.Attribute().setAttrValue(attr, "poolValidationQuery", "SELECT 1");
		BAO.Attribute().setAttrValue(attr, "PoolActive", Boolean.toString(poolActive));
		BAO.Attribute().setAttrValue(attr, "ConnectorActive", "true");
		return RdbConnectorData.newInstance(null, null, attr, true);
	}

	private static int selectSum(Connection connection) throws Exception {
		// Statement and result set are both closed; SELECT 20 + 22 yields the 42 that the tests
		// expect.
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery("SELECT 20 + 22")) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	@Test
	void pooledConnectionsOfAConnectorAnswerQueries() throws Exception {
		RDBConnectionPoolService service = RDBConnectionPoolService.getInstance();
		assertNotNull(service);
		RdbConnectorData data = connector("junitrdb", true);
		try {
			// Two connections are held at the same time, exactly the pool maximum of 2;
			// try-with-resources closes them, which hands them back.
			try (Connection first = service.getPooledConnection(data); Connection second = service.getPooledConnection(data)) {
				assertEquals(42, selectSum(first));
				assertEquals(42, selectSum(second));
			}
			// given back to the pool, the connections serve the next caller
			try (Connection again = service.getPooledConnection(data)) {
				assertEquals(42, selectSum(again));
			}
		} finally {
			// The pool is shut down even when an assertion fails.
			service.shutdownPool("junitrdb");
		}
	}

	@Test
	void perUserPoolIsClosedWhenItIsShutDown() throws Exception {
		RDBConnectionPoolService service = RDBConnectionPoolService.getInstance();
		RdbConnectorData data = connector("junitperuser", true);
		String user = SysProp.getProperty("reddot.dbsupport.jdbc.user");
		String password = SysProp.getProperty("reddot.dbsupport.jdbc.password", "");
		long id;
		try (Connection pooled = service.getPerUserPoolConnection(data, user, password);
				Statement statement = pooled.createStatement(); ResultSet rs = statement.executeQuery("SELECT CONNECTION_ID()")) {
			assertTrue(rs.next());
			// CONNECTION_ID is the server-side id of the pooled connection, used below to look for
			// it in the process list.
			id = rs.getLong(1);
		}
		// given back, the connection waits in the pool until the pool is shut down
		service.shutdownPool("junitperuser");
		// open starts at 1, so the loop queries at least once.
		int open = 1;
		// The check connection comes from getConnection, not from the pool that was shut down, and
		// has its own server id, so it never counts itself.
		try (Connection check = service.getConnection(data.getURL(), user, password);
				PreparedStatement statement = check.prepareStatement("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE ID = ?")) {
			statement.setLong(1, id);
			// The count is polled up to 50 times, 100 ms apart (about five seconds in all), and
			// polling stops as soon as it reads 0.
			for (int tries = 0; open > 0 && tries < 50; tries++) {
				try (ResultSet rs = statement.executeQuery()) {
					assertTrue(rs.next());
					open = rs.getInt(1);
				}
				if (open > 0) {
					Thread.sleep(100);
				}
			}
		}
		assertEquals(0, open);
	}

	@Test
	void inactivePoolGivesNoConnection() throws Exception {
		// With PoolActive set to false, getPooledConnection returns null instead of a connection.
		assertNull(RDBConnectionPoolService.getInstance().getPooledConnection(connector("junitoff", false)));
	}
}
