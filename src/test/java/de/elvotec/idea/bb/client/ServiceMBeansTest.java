package de.elvotec.idea.bb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.JavaMethodActionHelper;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.util.discovery.SingletonEnum;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The started program registers its services that have an MBean interface with the platform MBean
 * server (domain com.weldero.deliveryserver.service, type=service, name=service name): the weblet
 * session pool, the server info and the client info service answer over JMX.
 */
class ServiceMBeansTest {

	private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("service-mbeans-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/** the MBean of a service, named by its class as the thread monitor reads it */
	private static ObjectName name(SingletonEnum service) throws Exception {
		return new ObjectName("com.weldero.deliveryserver.service:name="
				+ Startup.getDiscoverSingleton().get(service).getClass().getSimpleName());
	}

	@Test
	void webletSessionPoolCreatesASessionOverJmx() throws Exception {
		ObjectName pool = name(SingletonEnum.WEBLETSESSIONPOOL);
		int before = (Integer) server.getAttribute(pool, "SessionCount");
		String id = (String) server.invoke(pool, "createSession", null, null);
		assertNotNull(id);
		assertEquals(before + 1, server.getAttribute(pool, "SessionCount"));
	}

	@Test
	void serverInfoAndClientInfoAnswerOverJmx() throws Exception {
		ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
		assertEquals(serverInfo.getRdeAbsolutePrefix(),
				server.getAttribute(name(SingletonEnum.SERVERINFO), "RdeAbsolutePrefix"));
		assertEquals(serverInfo.getContextRoot(), server.getAttribute(name(SingletonEnum.SERVERINFO), "ContextRoot"));
		ObjectName clientInfo = name(SingletonEnum.CLIENTINFOSERVICE);
		assertEquals(0L, server.getAttribute(clientInfo, "OpenExecutes"));
		// clearCaches empties the caches of the data store: an entry is fetched anew
		DBDataStore dataStore = (DBDataStore) Startup.getDiscoverSingleton().get(DBDataStore.class);
		JavaMethodActionHelper cached = dataStore.get(JavaMethodActionHelper.class);
		assertSame(cached, dataStore.get(JavaMethodActionHelper.class));
		server.invoke(clientInfo, "clearCaches", null, null);
		assertNotSame(cached, dataStore.get(JavaMethodActionHelper.class));
	}
}
