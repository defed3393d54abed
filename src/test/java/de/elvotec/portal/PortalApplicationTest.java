/*
 * Starts a local HTTP server on a free loopback port that serves one HTML page, then starts the
 * program and registers the wiki portal application in the registry with that server's port, so
 * the portal sends requests for the application to this server. Each test gets a new weblet
 * session from the pool, while the registry entries and both servers last for the whole class and
 * are removed in stop. The tests depend on start having run first, because the registry parameters
 * must exist before the portal builds an application instance or fetches a page.
 */
package de.elvotec.portal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import com.sun.net.httpserver.HttpServer;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.AbstractSessionUserData;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletRequestContext;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletResponseProxy;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerFactory;
import de.elvotec.portal.app.PortalApplicationWebletHelper;
import de.elvotec.util.discovery.SingletonEnum;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A portal application declared in the registry of the started program
 * (reddot.portal.applications.wiki, pointing at an application server on this machine): its
 * instance in a session, its parameters and a request of a page through the portal.
 */
class PortalApplicationTest {

	/**
	 * Registry path of the portal application: start writes its app-* parameters below it, and
	 * stop removes the whole subtree.
	 */
	private static final String APPLICATION = "reddot.portal.applications.wiki";

	/**
	 * Page the application server sends. Its base href is what the context test expects the portal
	 * to change; the link /wiki/next.html is expected to stay as it is.
	 */
	private static final String PAGE = "<html><head><base href=\"http://localhost/wiki/docs/\"/></head>"
			+ "<body><a href=\"/wiki/next.html\">next</a></body></html>";

	/**
	 * Started once for the class. stop ends it only after the registry entry is removed, so that
	 * removal still runs against a live registry.
	 */
	private static RunningProgram program;

	/**
	 * Looked up after the program has started; used to write the application's parameters and
	 * later to remove them.
	 */
	private static RegistryService registry;

	/** A new session for each test: a session keeps the application's instance it made first. */
	private WebletSession session;

	/** The application server the portal application points at (on this machine). */
	private static HttpServer application;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, and start reads the chosen port back from
		// getAddress, so nothing depends on a fixed port number.
		application = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only this path is served at first, which is why the header test adds and later removes
		// its own context.
		application.createContext("/wiki/start.html", exchange -> {
			byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// The declared length is the UTF-8 byte count of the page, which must match the bytes
			// written next.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		application.start();
		// The application server starts before the program, so its port is known when the registry
		// parameters are written.
		program = RunningProgram.start("portal-application-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler wiki = block.getParameterHandler(APPLICATION);
			wiki.setParameter("app-active", "true");
			wiki.setParameter("app-protocol", "http");
			wiki.setParameter("app-host", "localhost");
			// The port the system picked for the server, for example 53124, written as a decimal
			// string.
			wiki.setParameter("app-port", Integer.toString(application.getAddress().getPort()));
			block.commitOnCleanup();
		}
	}

	@BeforeEach
	void newSession() throws Exception {
		// The pool comes from the discovery singletons of the running program, so this needs start
		// to have run.
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// A new session without a servlet request for each test, so an instance made in one test
		// is not visible in another; the first assertNull of the instance parameter test depends
		// on this.
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "portaltest", true);
	}

	@AfterAll
	static void stop() throws Exception {
		// Removes the whole application subtree, including any parameters a test left behind. The
		// finally block stops both servers even if the registry change fails.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(APPLICATION);
			block.commitOnCleanup();
		} finally {
			program.stop();
			// stop(0) closes the server without waiting for exchanges still running.
			application.stop(0);
		}
	}

	@Test
	void contextRequestFetchesThePageOfTheApplication() throws Exception {
		// the request as WebletSessionPoolImpl.handleRequest reads it
		WebletRequestContext context = new WebletRequestContext(
				WebletRequestUtils.scanRequest(ThreadCenter.getThreadInfo().getId(), RunningProgram.request("/papp/wiki/start.html")));
		// Link prefix for the portal filter. The request carries the path /papp/wiki/start.html as
		// scanned for this thread.
		context.putValue("rdePortalApplicationLinkPrefix", "/cps/papp/wiki/");
		WebletResponseProxy response = new WebletResponseProxy(session.getId());
		PortalApplicationWebletHelper.handleContextRequest(session, context, response, "wiki", "/wiki/start.html", true, false);
		// fetched from the application and passed through the portal filter of its filter type; the
		// base tag points at the delivery server of the request
		assertNull(context.getErrorMessage());
		// Only the host of the base href changes, gaining port 8080, because the replace touches
		// only the text at the start of the base href; the relative link stays.
		assertEquals(PAGE.replace("http://localhost/", "http://localhost:8080/"), response.getWebModuleResultString());
	}

	@Test
	void declaredResponseHeaderValueIsSentInsteadOfTheApplicationsOne() throws Exception {
		// Adds a second page to the running server, which sends its own X-Portal value. The
		// finally block removes it so that later tests see only start.html.
		application.createContext("/wiki/headers.html", exchange -> {
			byte[] page = "<html><body>headers</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.getResponseHeaders().set("X-Portal", "application");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler wiki = block.getParameterHandler(APPLICATION);
			// One declared header field, portal, named X-Portal with a default value; the test
			// expects this value to be sent in place of the one the application sends.
			wiki.setParameter("app-proxy-header-fields-type", "app-proxy-header-fields-none");
			wiki.setParameter("app-proxy-header-fields", "cis-dyndialogue");
			wiki.setParameter("app-proxy-header-fields.portal.name", "X-Portal");
			wiki.setParameter("app-proxy-header-fields.portal.defaultvalue", "declared");
			block.commitOnCleanup();
		}
		try {
			WebletRequestContext context = new WebletRequestContext(
					WebletRequestUtils.scanRequest(ThreadCenter.getThreadInfo().getId(), RunningProgram.request("/papp/wiki/headers.html")));
			context.putValue("rdePortalApplicationLinkPrefix", "/cps/papp/wiki/");
			WebletResponseProxy response = new WebletResponseProxy(session.getId());
			PortalApplicationWebletHelper.handleContextRequest(session, context, response, "wiki", "/wiki/headers.html", true, false);
			// The application sent "application", and the response is expected to carry "declared"
			// instead.
			assertEquals("declared", response.getHeader("X-Portal"));
		} finally {
			// Runs even if the assertion fails, so that other tests fetch pages without the extra
			// context or header parameters.
			application.removeContext("/wiki/headers.html");
			try (RegistryModificationBlock block = registry.beginModification()) {
				// The type is removed as a single parameter; the declared fields form a subtree
				// and are removed as one attribute.
				block.getParameterHandler(APPLICATION).removeParameter("app-proxy-header-fields-type");
				block.getParameterHandler().removeAttribute(APPLICATION + ".app-proxy-header-fields");
				block.commitOnCleanup();
			}
		}
	}

	@Test
	void portalInstanceParametersReadDeclaredAndKeepRuntimeValuesOfTheSessionsInstance() {
		// A handler over the portal instances of this session. Names read as
		// application.section.name, for example wiki.properties.app-host.
		ParameterHandler portal = DSHelperProvider.get(ParameterHandlerFactory.class).newInstance(AttributeConstants.Source.PORTALINSTANCE, session);
		// no instance yet in the session
		assertNull(portal.getParameterValues("wiki.properties.app-host"));

		((AbstractSessionUserData) session.getSessionUserData()).getSessionPortalApplicationData()
				.requestPortalApplicationInstance(session, "wiki", null, false, null);
		// Once the instance has been requested, its properties come from the registry parameters
		// written in start.
		assertArrayEquals(new String[] {"localhost"}, portal.getParameterValues("wiki.properties.app-host"));
		// Setting a runtime value that was not set before returns null.
		assertNull(portal.setParameter("wiki.runtime.ticket", new String[] {"T-1"}));
		assertEquals("T-1", portal.getParameter("wiki.runtime.ticket"));
		// Runtime values belong to the named application's instance, and "other" has no instance
		// in this session.
		assertNull(portal.getParameterValues("other.runtime.ticket"));
	}

	@Test
	void portalInstanceParameterKeepsAllItsValues() {
		ParameterHandler portal = DSHelperProvider.get(ParameterHandlerFactory.class).newInstance(AttributeConstants.Source.PORTALINSTANCE, session);
		((AbstractSessionUserData) session.getSessionUserData()).getSessionPortalApplicationData()
				.requestPortalApplicationInstance(session, "wiki", null, false, null);
		// Two values are set; the assertion checks that the handler keeps the whole array and not
		// just its first entry.
		portal.setParameter("wiki.runtime.tickets", new String[] {"T-1", "T-2"});
		assertArrayEquals(new String[] {"T-1", "T-2"}, portal.getParameterValues("wiki.runtime.tickets"));
	}
}
