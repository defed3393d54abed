/*
 * Reads web.xml with the JDK DOM parser and builds one instance of each filter that a
 * filter-mapping names, keyed by that mapping's url-pattern, before the program is started. The
 * test then drives each filter directly with a hand-built request and a response that collects the
 * body. The filters map, the running program and a documentation file in the program's writable
 * area are shared by both invocations of the parameterised test. The chain lambda writes "chain"
 * into the same body, so a filter that passed the request on instead of answering it would fail
 * the comparison.
 */
package de.elvotec.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.server.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The filters that web.xml declares on the paths /docu/* and /rest-api/*, created and initialised
 * as the servlet container does (before MasterServlet starts the services), answer a request on
 * their path once the program runs.
 */
class WebXmlFiltersTest {

	private static final Map<String, Filter> filters = new HashMap<>();

	private static RunningProgram program;

	private static File docu;

	@BeforeAll
	static void start() throws Exception {
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
		NodeList mappings = webXml.getElementsByTagName("filter-mapping");
		for (int i = 0; i < mappings.getLength(); i++) {
			Element mapping = (Element) mappings.item(i);
			// Only the first filter-name and url-pattern inside a mapping are used, because text()
			// reads item(0).
			String name = text(mapping, "filter-name");
			NodeList declarations = webXml.getElementsByTagName("filter");
			for (int j = 0; j < declarations.getLength(); j++) {
				// Declarations are matched by filter-name; each match is built through its
				// no-argument constructor and initialised with a null FilterConfig.
				if (name.equals(text((Element) declarations.item(j), "filter-name"))) {
					Filter filter = (Filter) Class.forName(text((Element) declarations.item(j), "filter-class")).getDeclaredConstructor()
							.newInstance();
					filter.init(null);
					filters.put(text(mapping, "url-pattern"), filter);
				}
			}
		}
		program = RunningProgram.start("web-xml-filters-test");
		docu = new File(FileNames.getWritableArea(), "docu/webxmltest.html");
		docu.getParentFile().mkdirs();
		Files.write(docu.toPath(), "documentation".getBytes(StandardCharsets.UTF_8));
	}

	@AfterAll
	static void stop() {
		// The file is deleted before the program stops.
		docu.delete();
		program.stop();
	}

	/**
	 * Returns the trimmed text of the first descendant element named child; item(0) is null when
	 * there is none, so a missing element ends in a NullPointerException.
	 */
	private static String text(Element element, String child) {
		return element.getElementsByTagName(child).item(0).getTextContent().trim();
	}

	@ParameterizedTest
	@CsvSource({"/docu/*, /docu/webxmltest.html, documentation", "/rest-api/*, /rest-api/resttest.txt, base=localhost:8080 rde={rdeprefix}"})
	void filterOfThePathAnswersTheRequest(String pattern, String uri, String expected) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		filters.get(pattern).doFilter(request(uri), RunningProgram.response(body, new HashMap<>()),
				(req, res) -> body.write("chain".getBytes(StandardCharsets.UTF_8)));
		String prefix = Startup.getDiscoverSingleton().get(ServerInfo.class).getRdeAbsolutePrefix();
		assertEquals(expected.replace("{rdeprefix}", prefix), body.toString("UTF-8").split(" root=")[0]);
	}

	/** a request of the path whose servlet context knows no file of the web application */
	private static HttpServletRequest request(String uri) {
		// getRealPath maps every path into a directory that does not exist, e.g.
		// "/docu/webxmltest.html" to "target/no-such-webapp/docu/webxmltest.html"; getContextPath
		// answers the empty root path and every other method answers null.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] {ServletContext.class}, (p, method, args) -> method.getName().equals("getContextPath") ? ""
						: method.getName().equals("getRealPath") ? "target/no-such-webapp" + args[0] : null);
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class<?>[] {HttpSession.class}, (p, method, args) -> method.getName().equals("getServletContext") ? context : null);
		// The same context is reachable through the request and through its session, and the given
		// URI is answered, so a filter sees one consistent context whichever way it looks it up.
		return new HttpServletRequestWrapper(RunningProgram.request(uri)) {
			@Override
			public String getRequestURI() {
				return uri;
			}

			@Override
			public HttpSession getSession() {
				return session;
			}

			@Override
			public ServletContext getServletContext() {
				return context;
			}
		};
	}
}
