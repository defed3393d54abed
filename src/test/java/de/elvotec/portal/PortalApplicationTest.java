package de.elvotec.portal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.AbstractSessionUserData;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerFactory;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A portal application declared in the registry of the started program
 * (reddot.portal.applications.wiki) and its instance in a session.
 */
class PortalApplicationTest {

	private static final String APPLICATION = "reddot.portal.applications.wiki";

	private static RunningProgram program;

	private static RegistryService registry;

	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("portal-application-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler wiki = block.getParameterHandler(APPLICATION);
			wiki.setParameter("app-active", "true");
			wiki.setParameter("app-protocol", "http");
			wiki.setParameter("app-host", "localhost");
			wiki.setParameter("app-port", "8081");
			block.commitOnCleanup();
		}
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "portaltest", true);
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(APPLICATION);
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	@Test
	void portalInstanceParametersReadDeclaredAndKeepRuntimeValuesOfTheSessionsInstance() {
		ParameterHandler portal = DSHelperProvider.get(ParameterHandlerFactory.class).newInstance(AttributeConstants.Source.PORTALINSTANCE, session);
		// no instance yet in the session
		assertNull(portal.getParameterValues("wiki.properties.app-host"));

		((AbstractSessionUserData) session.getSessionUserData()).getSessionPortalApplicationData()
				.requestPortalApplicationInstance(session, "wiki", null, false, null);
		assertArrayEquals(new String[] {"localhost"}, portal.getParameterValues("wiki.properties.app-host"));
		assertNull(portal.setParameter("wiki.runtime.ticket", new String[] {"T-1"}));
		assertEquals("T-1", portal.getParameter("wiki.runtime.ticket"));
		assertNull(portal.getParameterValues("other.runtime.ticket"));
	}
}
