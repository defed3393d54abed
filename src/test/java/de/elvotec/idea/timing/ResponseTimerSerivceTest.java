/*
 * Starts a private DiscoverSingleton holding just three services: the MBean server, an in-memory
 * registry and the response timer. It then checks what the timer service records. The registry's
 * static map carries the responsetimer.active switch, which start sets before the services come
 * up. Transactions are opened and closed through the static ResponseTimer calls and read back from
 * the service. For a registered point, they are also read from the platform MBean server. After
 * each test, the services are shut down and ResponseTimer.resetAll clears the static state, so the
 * next test starts with no points.
 */
package de.elvotec.idea.timing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collection;

import javax.management.ObjectName;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;

import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.AbstractServiceConfiguration;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.DiscoverSingleton;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.ServiceMBeanServer;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The response timer service (SingletonEnum.RESPONSETIMER) and its Timer MBeans.
 */
class ResponseTimerSerivceTest {

	/** The registry without database: holds the switch of the response timer. */
	public static class TestRegistryService extends DefaultService implements RegistryService {
		/**
		 * It is static so start can set the switch before any service instance exists. Both
		 * getParameterHandler overloads return this one map, whatever path is asked for.
		 */
		static final MapParameterHandler REGISTRY = new MapParameterHandler();

		/**
		 * The lifecycle methods do nothing, because all state lives in the static map.
		 */
		@Override
		public void config(de.elvotec.util.discovery.ServiceConfigContext context) {
		}

		@Override
		public void start() {
		}

		@Override
		public void stop() {
		}

		@Override
		public ParameterHandler getParameterHandler() {
			return REGISTRY;
		}

		@Override
		public ParameterHandler getParameterHandler(String path) {
			return REGISTRY;
		}

		/**
		 * The remaining RegistryService members are stubs that return null, 0 or nothing; these
		 * tests rely only on the parameter handlers above.
		 */
		public void readConfiguration() { }
		public Attributes getAttributes() { return null; }
		public Attribute getAttribute(String aPath) { return null; }
		public void dispatchRegistryUpdateNotification(Collection<String> paths) { }
		public void setAttribute(String path, Attribute attribute) { }
		public void deleteAttribute(String path, String name) { }
		public void updateConfiguration(Attributes newConfig) { }
		public RegistryModificationBlock beginModification() { return null; }
		public void commitModifcation(RegistryModificationBlock block) { }
		public void cancelModification(RegistryModificationBlock block) { }
		public long getVersion() { return 0; }
	}

	/**
	 * JUnit creates a new test instance per test method by default, so each test gets its own
	 * service container, which shutdown stops.
	 */
	private final DiscoverSingleton services = new DiscoverSingleton();

	@AfterEach
	void shutdown() {
		services.shutdown();
		ResponseTimer.resetAll();
	}

	private ResponseTimerSerivce start(String active) {
		TestRegistryService.REGISTRY.setParameter("reddot.idea.responsetimer.active", active);
		// Every property request returns its default unchanged, so the services run with their
		// built-in defaults.
		AbstractServiceConfiguration configuration = new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				return defaultValue;
			}
		};
		// The entries list the MBean server, then the registry, then the timer. The registry entry
		// names TestRegistryService with level 0 instead of taking a class from SingletonEnum.
		services.start(Arrays.asList(entry(SingletonEnum.SERVICEMBEANSERVER),
				new DiscoverSingleton.ServiceEntry("REGISTRYSERVICE", TestRegistryService.class.getName(), 0),
				entry(SingletonEnum.RESPONSETIMER)), new ServiceInitContext("MASTERSERVLET", false),
				new ServiceConfigContext(services, configuration, "MASTERSERVLET", null));
		return (ResponseTimerSerivce) services.get(SingletonEnum.RESPONSETIMER);
	}

	/**
	 * Builds an entry from the enum constant's name, class name and level.
	 */
	private static DiscoverSingleton.ServiceEntry entry(SingletonEnum entry) {
		return new DiscoverSingleton.ServiceEntry(entry.name(), entry.getClassName(), entry.getLevel());
	}

	@Test
	void measuresReadingPointsAndShowsThemAsMBean() throws Exception {
		ResponseTimerSerivce service = start("");
		// Two transactions go to point pipe (with the extra argument render) and one to weblet, so
		// getPoints lists the two distinct points, pipe first.
		ResponseTimer.endTransaction(ResponseTimer.beginTransaction("pipe", "render"));
		ResponseTimer.endTransaction(ResponseTimer.beginTransaction("pipe", "render"));
		ResponseTimer.endTransaction(ResponseTimer.beginTransaction("weblet"));

		assertArrayEquals(new String[] { "pipe", "weblet" }, service.getPoints());
		assertNull(service.getTransaction("unknown"));
		// Registering pipe publishes an MBean named name=pipe,type=timer in
		// ServiceMBeanServer.DOMAIN, and its Count is 2, one for each pipe transaction above.
		service.registerTimer("pipe");
		ObjectName name = new ObjectName(ServiceMBeanServer.DOMAIN + ":name=pipe,type=timer");
		assertEquals(2L, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "Count"));
	}

	@Test
	void measuresNothingWhenSwitchedOffInTheRegistry() {
		ResponseTimerSerivce service = start("false");
		// With the switch set to "false", the transaction leaves no point behind.
		ResponseTimer.endTransaction(ResponseTimer.beginTransaction("pipe"));
		assertEquals(0, service.getPoints().length);
	}
}
