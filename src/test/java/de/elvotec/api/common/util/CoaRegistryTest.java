/*
 * Checks that a registry value written through the registry service can be read through the
 * customer API's Registry but not changed through it. The test commits one parameter and reads it
 * as a CoaAttribute. It then tries setValue, reads again and looks up a missing key. Teardown
 * removes the test path and stops the program even if the removal throws.
 */
package de.elvotec.api.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The registry as the customer API reads it (Registry.getInstance()): values of the program's
 * registry, read only.
 */
class CoaRegistryTest {

	private static final String PATH = "reddot.test.coaregistrytest";

	private static RunningProgram program;

	private static RegistryService registry;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("coa-registry-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(PATH);
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	@Test
	void registryValueIsReadOnlyThroughTheApi() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler(PATH).setParameter("color", "blue");
			block.commitOnCleanup();
		}

		// The API key is the registry path and the parameter name joined by a dot.
		CoaAttribute color = Registry.getInstance().getCoaAttribute(PATH + ".color");
		assertEquals("blue", color.getValue());
		// setValue answers false, and the next read shows the stored value is still blue.
		assertFalse(color.setValue("red"));
		assertEquals("blue", Registry.getInstance().getCoaAttribute(PATH + ".color").getValue());
		// A key with no value gives null rather than an exception.
		assertNull(Registry.getInstance().getCoaAttribute(PATH + ".nosuchkey"));
	}
}
