/*
 * Tests the registry of a program started once for the class. Values go in only through
 * modification blocks and come out through RegistryUtils, the service's parameter handler or its
 * attributes. Every test key lies under PATH, and teardown removes that whole subtree in one
 * committed block before stopping the program.
 */
package com.weldero.deliveryserver.configuration.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The registry of the running program (REGISTRYSERVICE): a value written through a modification
 * block is read back through RegistryUtils, a cancelled block writes nothing, an unknown key gives
 * null or the default.
 */
class RegistryServiceTest {

	/**
	 * Root of every key written here, so stop() can remove them all at once.
	 */
	private static final String PATH = "reddot.test.registryservicetest";

	private static RunningProgram program;

	private static RegistryService registry;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("registry-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
	}

	@AfterAll
	static void stop() throws Exception {
		// The finally stops the program even if the removal fails.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(PATH);
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	@Test
	void committedValueIsReadBackAndACancelledOneIsNot() throws Exception {
		// Read before any write; a committed block must raise it.
		long version = registry.getVersion();
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler(PATH).setParameter("written", "yes");
			block.commitOnCleanup();
		}
		// This block never calls commitOnCleanup(), so closing it drops the "cancelled" value.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler(PATH).setParameter("cancelled", "yes");
		}

		assertEquals("yes", RegistryUtils.getValue(PATH + ".written"));
		assertEquals("yes", registry.getParameterHandler(PATH).getParameter("written"));
		assertNull(RegistryUtils.getValue(PATH + ".cancelled"));
		// The message shows both versions if the version did not grow.
		assertTrue(registry.getVersion() > version, registry.getVersion() + " after " + version);
	}

	@Test
	void childRemovedFromARegistryAttributeIsReturned() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler(PATH + ".removal").setParameter("only", "yes");
			block.commitOnCleanup();
		}
		// The attribute holds exactly one child, "only", so index 0 is that child.
		Attribute removal = registry.getAttribute(PATH + ".removal");
		assertEquals("only", removal.childsRemove(0).getName());
	}

	@Test
	void unknownKeyGivesNullOrTheDefault() {
		assertNull(RegistryUtils.getValue(PATH + ".unknown"));
		// A missing key yields the given default instead of null.
		assertEquals("fallback", RegistryUtils.getValue(PATH + ".unknown", "fallback"));
	}
}
