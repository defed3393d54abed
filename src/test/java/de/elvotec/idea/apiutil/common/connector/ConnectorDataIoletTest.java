/*
 * Writes three connector entries into the running program's registry and reads them back through
 * ConnectorDataIolet, checking the typed result for each connector type. Setup commits an SMTP
 * entry with host and port, a database entry with driver and URL, and a database entry with no
 * URL. Teardown removes the same three keys. Each test goes through the private helper, which
 * sends the numeric type as the request value and the alias as a parameter.
 */
package de.elvotec.idea.apiutil.common.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.api.common.connector.ConnectorServiceFactoryException;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.Serializable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connector data that the connector factory, the SMTP transfer service and the message
 * dynament read through the iolet CONNECTORDATA (GetConnectorData, value the connector type,
 * parameter "alias") from the connectors of the started program's registry.
 */
class ConnectorDataIoletTest {

	private static RunningProgram program;
	private static RegistryService registry;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("connectordata-test");
		// The registry and the iolet session are looked up once after startup and shared by all
		// tests.
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler smtp = block.getParameterHandler("reddot.idea.msg.smtp.junitmail");
			smtp.setParameter("smtp-host-name", "mail.junit");
			smtp.setParameter("smtp-host-port", "2525");
			ParameterHandler rdb = block.getParameterHandler("reddot.idea.rdb.services.junitrdb");
			rdb.setParameter("driver", "org.mariadb.jdbc.Driver");
			rdb.setParameter("url", "jdbc:mariadb://localhost:3306/junit");
			// This entry has a driver but no URL;
			// refusedSettingsAreAnsweredWithTheFactoryException depends on it.
			block.getParameterHandler("reddot.idea.rdb.services.junitnourl").setParameter("driver", "org.mariadb.jdbc.Driver");
			block.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// Removes the keys written in start; the finally makes the program stop even when the
		// removal throws.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute("reddot.idea.msg.smtp.junitmail");
			block.getParameterHandler().removeAttribute("reddot.idea.rdb.services.junitnourl");
			block.getParameterHandler().removeAttribute("reddot.idea.rdb.services.junitrdb");
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	/** the request as ConnectorFactory.getConnectorData builds it */
	private static Serializable getConnectorData(int type, String alias) throws Exception {
		// The connector type is boxed as the request value and the alias goes in as the parameter
		// "alias"; the iolet method is called directly, not through the session.
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.CONNECTORDATA, "GetConnectorData", Integer.valueOf(type));
		request.setParameter("alias", alias);
		return new ConnectorDataIolet().doGetConnectorData(session, request).getValue();
	}

	@Test
	void smtpConnectorIsReadFromTheRegistry() throws Exception {
		SmtpConnectorData data = (SmtpConnectorData) getConnectorData(1, "junitmail");
		assertEquals("junitmail", data.getAlias());
		assertEquals("mail.junit", data.getHostname());
		// The port was stored as the string "2525" and comes back as an int.
		assertEquals(2525, data.getPort());
	}

	@Test
	void rdbConnectorIsReadFromTheRegistry() throws Exception {
		RdbConnectorData data = (RdbConnectorData) getConnectorData(2, "junitrdb");
		assertEquals("junitrdb", data.getAlias());
		assertEquals("org.mariadb.jdbc.Driver", data.getDriver());
		assertEquals("jdbc:mariadb://localhost:3306/junit", data.getURL());
	}

	@Test
	void dynamentConnectorNeedsNoSettings() throws Exception {
		// Type 3 with an alias that has no registry entry still returns data carrying that alias.
		assertEquals("any", ((DynamentConnectorData) getConnectorData(3, "any")).getAlias());
	}

	@Test
	void unknownConnectorGivesNoData() throws Exception {
		// An unknown alias gives null for types 1 and 4, and type 9 gives null even for the alias
		// written in start.
		assertNull(getConnectorData(1, "junitunknown"));
		assertNull(getConnectorData(4, "junitunknown"));
		assertNull(getConnectorData(9, "junitmail"));
	}

	@Test
	void refusedSettingsAreAnsweredWithTheFactoryException() throws Exception {
		// a database connector is read with its settings checked: the URL is required
		Serializable value = getConnectorData(2, "junitnourl");
		// The exception comes back as the response value instead of being thrown; the message
		// shows the actual value if the check fails.
		assertTrue(value instanceof ConnectorServiceFactoryException, String.valueOf(value));
	}
}
