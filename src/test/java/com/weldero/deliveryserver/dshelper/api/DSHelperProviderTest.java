/*
 * Starts a private service registry holding the helper provider and the two services started
 * before it. It then checks the static provider lookup in three cases: a registered
 * implementation, a helper created and configured on its first request, and a refusal for an
 * interface that has no implementation. The services are started anew before each test and shut
 * down after it.
 */
package com.weldero.deliveryserver.dshelper.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.monitoring.api.WeakReferenceHelper;
import com.weldero.deliveryserver.monitoring.api.WeakReferenceHelperImpl;

import de.elvotec.util.discovery.AbstractServiceConfiguration;
import de.elvotec.util.discovery.DiscoverSingleton;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The helpers of the delivery server, registered by the DSHELPERPROVIDER service.
 */
class DSHelperProviderTest {

	/** A helper interface without implementation. */
	interface MissingHelper {
	}

	/** A helper that remembers the context it was configured with. */
	public interface ConfiguredHelper extends DSHelper {
		/**
		 * Returns what config stored, so the test can see that config ran and with which caller.
		 */
		String getCaller();
	}

	public static class ConfiguredHelperImpl implements ConfiguredHelper {
		/**
		 * Stays null until the provider calls config.
		 */
		private String caller;

		@Override
		public void config(ServiceConfigContext context) {
			caller = context.getCaller();
		}

		@Override
		public String getCaller() {
			return caller;
		}
	}

	/**
	 * An instance field, so under JUnit's default per-method lifecycle each test gets a new
	 * registry.
	 */
	private final DiscoverSingleton services = new DiscoverSingleton();

	@BeforeEach
	void startService() {
		SingletonEnum provider = SingletonEnum.DSHELPERPROVIDER;
		// Answers every key with its default, so each service starts on its default settings.
		AbstractServiceConfiguration configuration = new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				return defaultValue;
			}
		};
		// the helpers read the server info in their config
		List<DiscoverSingleton.ServiceEntry> entries = new ArrayList<>();
		// Each entry takes its name, class name and level from the enum constant. The provider
		// comes last in the list.
		for (SingletonEnum entry : new SingletonEnum[] { SingletonEnum.DSCLUSTERCOMMUNICATION, SingletonEnum.SERVERINFO, provider }) {
			entries.add(new DiscoverSingleton.ServiceEntry(entry.name(), entry.getClassName(), entry.getLevel()));
		}
		// start returns the names of the started services, and setup fails unless the provider is
		// among them. Both contexts carry the caller name "MASTERSERVLET", which the configured
		// helper must later report.
		assertTrue(services.start(entries,
				new ServiceInitContext("MASTERSERVLET", false), new ServiceConfigContext(services, configuration, "MASTERSERVLET", null)).contains(provider.name()));
	}

	@AfterEach
	void shutdown() {
		services.shutdown();
	}

	@Test
	void handsOutTheImplementationOfARegisteredHelper() {
		WeakReferenceHelper helper = DSHelperProvider.get(WeakReferenceHelper.class);

		assertTrue(helper instanceof WeakReferenceHelperImpl);
		// A second lookup must return the identical instance, not a new one.
		assertSame(helper, DSHelperProvider.get(WeakReferenceHelper.class));
	}

	@Test
	void helperCreatedOnFirstRequestIsConfigured() {
		ConfiguredHelper helper = DSHelperProvider.get(ConfiguredHelper.class);

		assertEquals("MASTERSERVLET", helper.getCaller());
		// A helper created on demand must also appear in the provider's list of helpers.
		assertTrue(DSHelperProvider.helpers().contains(helper));
	}

	@Test
	void helperWithoutImplementationIsRefused() {
		// An interface without an implementation raises IllegalStateException instead of returning
		// null.
		assertThrows(IllegalStateException.class, () -> DSHelperProvider.get(MissingHelper.class));
	}
}
