package de.elvotec.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The front filter of the web application (its service STATICRESOURCEFILTER is started by its
 * init): a path whose first segment is rde, a session id (SID-/XID-), a weblet alias or no file of
 * the web application goes to the master servlet below /rde, /cps/ws/ to /ws/; the paths of the
 * administration, web services and static resources pass on.
 */
class StaticResourcesFilterTest {

	private static RunningProgram program;

	private static final StaticResourcesFilter filter = new StaticResourcesFilter();

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("static-resources-filter-test");
		filter.init(null);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/**
	 * Routing depends on src/main/webapp: WEB-INF/conf/startup.conf exists and passes on,
	 * nosuchfile.html does not and goes to /rde. "/" becomes "/rde" with nothing appended.
	 */
	@ParameterizedTest
	@CsvSource({"/cps/ws/InfoService, /ws/InfoService", "/rde/xdump/ein/page.html, /rde/xdump/ein/page.html",
			"/, /rde", "/SID-AB12/x.html, /rde/SID-AB12/x.html", "/xdump/ein/page.html, /rde/xdump/ein/page.html",
			"/nosuchproject/page.html, /rde/nosuchproject/page.html", "/WEB-INF/nosuchfile.html, /rde/WEB-INF/nosuchfile.html",
			"/idea/iam, chain", "/ws/InfoService, chain", "/idearesc/iproperties/idea.menu.properties, chain",
			"/WEB-INF/conf/startup.conf, chain"})
	void pathIsRouted(String path, String expected) throws Exception {
		// Forwards, includes and the chain all add to one list. A single expected entry fails a
		// request that is both forwarded and passed on.
		List<String> routes = new ArrayList<>();
		filter.doFilter(request(path, routes), RunningProgram.response(new ByteArrayOutputStream(), new HashMap<>()),
				(req, res) -> routes.add("chain"));
		assertEquals(List.of(expected), routes);
	}

	/** a request for the path whose dispatcher forwards note their path */
	private static HttpServletRequest request(String uri, List<String> routes) {
		// The real webapp folder, so whether a file exists decides the route.
		String webapp = Paths.get("src/main/webapp").toAbsolutePath().toString();
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] {ServletContext.class},
				(p, method, args) -> method.getName().equals("getRealPath") ? webapp + "/" + args[0] : null);
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class<?>[] {HttpSession.class},
				(p, method, args) -> method.getName().equals("getServletContext") ? context : null);
		return new HttpServletRequestWrapper(RunningProgram.request(uri)) {
			@Override
			public String getRequestURI() {
				return uri;
			}

			@Override
			public HttpSession getSession() {
				return session;
			}

			// Attributes set before forwarding are dropped; only the dispatcher path is judged.
			@Override
			public void setAttribute(String name, Object o) {
			}

			@Override
			public RequestDispatcher getRequestDispatcher(String path) {
				return new RequestDispatcher() {
					@Override
					public void forward(ServletRequest request, ServletResponse response) {
						routes.add(path);
					}

					@Override
					public void include(ServletRequest request, ServletResponse response) {
						// An include is noted apart from a forward, so using it instead fails the
						// comparison.
						routes.add("include " + path);
					}
				};
			}
		};
	}
}
