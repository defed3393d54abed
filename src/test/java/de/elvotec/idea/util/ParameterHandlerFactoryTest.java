/*
 * Asks the running program's ParameterHandlerFactory, reached through DSHelperProvider, for
 * handlers of four attribute sources and checks a value read through each one. The registry test
 * first commits a value under PATH in one modification block and reads it back. In finally, it
 * removes PATH in a second committed block.
 */
package de.elvotec.idea.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.idea.bb.attr.AttributeConstants.Source;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The parameter handlers of the attribute sources system, service, config and registry, as the
 * attribute expressions get them from the program's {@link ParameterHandlerFactory}.
 */
class ParameterHandlerFactoryTest {
	/**
	 * A registry subtree only this test writes; its value is read back under the full key PATH +
	 * ".color".
	 */
	private static final String PATH = "reddot.test.parameterhandlerfactorytest";

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("phfactory-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	private static ParameterHandler handler(Source source) {
		// Every handler in this test is requested with null as the second argument.
		return DSHelperProvider.get(ParameterHandlerFactory.class).newInstance(source, null);
	}

	@Test
	void systemServiceAndConfigSourcesReadTheRunningServer() {
		// The expected values come from the configuration the program was started with. The
		// service source takes an MBean-style "name=..." key.
		assertEquals("rde", handler(Source.SYSTEM).getParameter("rdeServletMapping"));
		assertEquals("/rde", handler(Source.SERVICE).getParameter("name=ServerInfoImpl.RdeAbsolutePrefix"));
		assertEquals("rde", handler(Source.CONFIG).getParameter("reddot.idea.masterservlet.pathprefix"));
	}

	@Test
	void registrySourceReadsCommittedValues() throws Exception {
		RegistryService registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler(PATH).setParameter("color", "red");
			block.commitOnCleanup();
		}
		try {
			assertEquals("red", handler(Source.REGISTRY).getParameter(PATH + ".color"));
		} finally {
			// Cleanup runs in finally, so a failed read still removes the test subtree from the
			// registry.
			try (RegistryModificationBlock block = registry.beginModification()) {
				block.getParameterHandler().removeAttribute(PATH);
				block.commitOnCleanup();
			}
		}
	}
}
