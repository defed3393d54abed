/*
 * Runs DiscoverSingleton.start on hand-made ServiceEntry lists of recording services. It checks
 * the order of their init, config and start calls, their lookup by name and by interface, and the
 * order of shutdown. Each test uses its own DiscoverSingleton, and shutdown() stops it and clears
 * the shared EVENTS list after every test. The configuration handed in answers getProperty from a
 * Properties object holding test.setting.
 */
package de.elvotec.util.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starts a small service list the way the master servlet does (caller MASTERSERVLET).
 */
class DiscoverSingletonTest {

	/** What the test services did, in order. */
	static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	/** Reachable by type: the level-1 service looks it up in its config. */
	public interface Store {
		String getSetting();
	}

	/**
	 * Each step is recorded after the DefaultService step returns, so an event in EVENTS means the
	 * base step completed.
	 */
	public static class RecordingService extends DefaultService {
		@Override
		public void init(ServiceInitContext initcontext) {
			super.init(initcontext);
			EVENTS.add(getClass().getSimpleName() + ".init");
		}

		@Override
		public void config(ServiceConfigContext context) {
			super.config(context);
			// The caller of the config context is recorded too, e.g.
			// "StoreService.config:MASTERSERVLET".
			EVENTS.add(getClass().getSimpleName() + ".config:" + context.getCaller());
		}

		@Override
		public void start() {
			super.start();
			EVENTS.add(getClass().getSimpleName() + ".start");
		}

		@Override
		public void stop() {
			super.stop();
			EVENTS.add(getClass().getSimpleName() + ".stop");
		}
	}

	public static class StoreService extends RecordingService implements Store {
		private String setting;

		@Override
		public void config(ServiceConfigContext context) {
			super.config(context);
			// Falls back to "default" when the configuration has no test.setting; the tests set it
			// to "from settings".
			setting = context.getProperty("test.setting", "default");
		}

		public String getSetting() {
			return setting;
		}
	}

	public static class UserService extends RecordingService {
		Store store;

		@Override
		public void config(ServiceConfigContext context) {
			super.config(context);
			// Looked up during config; in the tests STORE at level 0 is already started when USER
			// at level 1 is configured.
			store = context.getService(Store.class);
		}
	}

	public static class FailingService extends RecordingService {
		@Override
		public void config(ServiceConfigContext context) {
			super.config(context);
			// Thrown after the config event is recorded, so EVENTS shows FailingService.config but
			// never FailingService.start.
			throw new IllegalStateException("no database");
		}
	}

	private final DiscoverSingleton services = new DiscoverSingleton();

	@AfterEach
	void shutdown() {
		services.shutdown();
		EVENTS.clear();
	}

	private List<String> start(DiscoverSingleton.ServiceEntry... entries) {
		Properties settings = new Properties();
		settings.setProperty("test.setting", "from settings");
		ServiceConfiguration configuration = new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				return settings.getProperty(key, defaultValue);
			}
		};
		// The init and config contexts both name MASTERSERVLET as the caller.
		return services.start(Arrays.asList(entries), new ServiceInitContext("MASTERSERVLET", false),
				new ServiceConfigContext(services, configuration, "MASTERSERVLET", null));
	}

	private static DiscoverSingleton.ServiceEntry entry(String name, Class<?> type, int level) {
		// Builds an entry from a service name, a class name and a start level.
		return new DiscoverSingleton.ServiceEntry(name, type.getName(), level);
	}

	@Test
	void startsLevelByLevelAndServicesFindEachOther() {
		// The entries are out of level order, and one names a class that does not exist; the
		// result lists only the started names, level 0 before level 1.
		List<String> started = start(entry("USER", UserService.class, 1), entry("STORE", StoreService.class, 0),
				new DiscoverSingleton.ServiceEntry("MISSING", "de.elvotec.nowhere.MissingService", 0));

		assertEquals(Arrays.asList("STORE", "USER"), started);
		assertEquals(Arrays.asList("StoreService.init", "StoreService.config:MASTERSERVLET", "StoreService.start",
				"UserService.init", "UserService.config:MASTERSERVLET", "UserService.start"), EVENTS);
		Store store = services.get(Store.class);
		assertSame(store, services.get("STORE"));
		assertSame(store, ((UserService) services.get("USER")).store);
		assertEquals("from settings", store.getSetting());
		// The current level is the highest level started, here 1.
		assertEquals(1, services.getCurrentLevel());
	}

	@Test
	void serviceFailingInConfigIsLeftOut() {
		List<String> started = start(entry("STORE", StoreService.class, 0), entry("FAILING", FailingService.class, 0),
				entry("USER", UserService.class, 1));

		assertEquals(Arrays.asList("STORE", "USER"), started);
		assertNull(services.get("FAILING"));
		assertEquals(-1, EVENTS.indexOf("FailingService.start"));

		EVENTS.clear();
		// Stopping runs in reverse start order; the @AfterEach shutdown then runs a second time on
		// the already stopped list.
		services.shutdown();
		assertEquals(Arrays.asList("UserService.stop", "StoreService.stop"), EVENTS);
		assertNull(services.get("STORE"));
	}
}
