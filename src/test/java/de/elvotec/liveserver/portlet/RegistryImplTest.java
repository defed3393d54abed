package de.elvotec.liveserver.portlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The registry as the portlet container sees it: the started program (StaticInitializeService)
 * puts a RegistryImpl under the name 'registry' of the container's static resources, which stores
 * maps of values as registry entries and reads them back (password entries decrypted when read
 * for the container's secrets).
 */
class RegistryImplTest {

	private static final String PATH = "junit.portlet";

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("portlet-registry-test");
	}

	@AfterAll
	static void stop() throws Exception {
		// Removing PATH clears everything the test stored below it. The finally block stops the
		// program even if that cleanup fails.
		RegistryService registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(PATH);
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void mapsAreStoredAsRegistryEntriesAndReadBack() {
		Dictionary<String, Map<String, String>> registry = (Dictionary<String, Map<String, String>>) PortletContainerStaticResources
				.get("registry");
		Map<String, String> values = new HashMap<>();
		values.put("title", "News");
		values.put("rows", "5");

		// The map is stored as one registry entry per key below PATH.news, so "rows" can also be
		// read as PATH.news.rows.
		registry.put(PATH + ".news", values);

		assertEquals(values, registry.get(PATH + ".news"));
		assertEquals("5", RegistryUtils.getValue(PATH + ".news.rows"));
		// An unknown path gives null, not an empty map.
		assertNull(registry.get(PATH + ".unknown"));

		// true makes this a password registry; the value read back equals the plain "secret".
		RegistryImpl passwords = new RegistryImpl(true);
		passwords.put(PATH + ".login", Map.of("password", "secret"));
		assertEquals("secret", passwords.get(PATH + ".login").get("password"));
	}
}
