/*
 * Starts the whole program once for the class and looks up each interface named in HELPERS through
 * the static provider. It expects an instance of the class named like the interface plus "Impl",
 * and the same instance on a second lookup. A missing class or a runtime exception from a lookup
 * is collected, so one run reports all of them.
 */
package com.weldero.deliveryserver.dshelper.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The helpers of the running program (DSHELPERPROVIDER): each helper the service registers is
 * handed out as its implementation (interface name + "Impl"), the same instance on each request.
 */
class DSHelperProviderServiceTest {

	/**
	 * Fully qualified interface names, loaded with Class.forName.
	 */
	private static final String[] HELPERS = { "de.elvotec.util.MaintenanceSessionPoolHelper",
			"com.weldero.deliveryserver.util.DSIOServletMonitorHelper", "de.elvotec.xmaps.project.ProjectWebletHelper",
			"de.elvotec.dbaccess.utils.ContentManagerHelper", "com.weldero.deliveryserver.dynament.debug.model.DebugWebletHelper",
			"de.elvotec.xmaps.reddotmode.RedDotHelper", "de.elvotec.idea.bb.cache.VariantCacheHelper",
			"de.elvotec.idea.bb.base.SessionHelper", "de.elvotec.idea.bb.client.WebletSessionHelper",
			"de.elvotec.xmaps.project.ProjectPropertyHelper", "de.elvotec.dbaccess.xmaps.constraints.AttributeConstraintExtension",
			"de.elvotec.idea.util.ParameterHandlerFactory", "com.weldero.deliveryserver.monitoring.api.WeakReferenceHelper",
			"de.elvotec.liveserver.placeholder.UrlPlaceholderControllerFactory", "com.weldero.deliveryserver.rest.api.RemoteObjectCallCache" };

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("dshelper-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void everyRegisteredHelperIsHandedOutAsItsImplementation() throws Exception {
		StringBuilder missing = new StringBuilder();
		for (String name : HELPERS) {
			try {
				Class<?> helperInterface = Class.forName(name);
				Object helper = DSHelperProvider.get(helperInterface);
				// A wrong class here, or a different instance on the next line, fails the test at
				// once. Assertion failures are Errors, not RuntimeExceptions, so the catch below
				// does not collect them.
				assertEquals(name + "Impl", helper.getClass().getName());
				assertSame(helper, DSHelperProvider.get(helperInterface));
			} catch (ClassNotFoundException | RuntimeException ex) {
				missing.append(name).append(": ").append(ex).append('\n');
			}
		}
		// The message lists one "name: exception" line for each helper that failed.
		assertTrue(missing.length() == 0, missing.toString());
	}
}
