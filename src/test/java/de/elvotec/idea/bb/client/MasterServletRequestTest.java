package de.elvotec.idea.bb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.util.discovery.DiscoverSingleton;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the program as the servlet container does (MasterServlet.init on a copy of the web
 * application, MariaDB of startup.conf) and sends requests through MasterServlet.service. Without
 * a licence every weblet answers with the master weblet's licence refusal; the licence-free iolet
 * DEMOSTATISTICS answers a weblet session through ClientBroker and ServerBroker.
 */
class MasterServletRequestTest {

	private static final MasterServlet servlet = new MasterServlet();

	private static Path webapp;

	@BeforeAll
	static void start() throws Exception {
		webapp = Files.createTempDirectory(Paths.get("target"), "master-servlet-test").toAbsolutePath();
		copy(Paths.get("src", "main", "webapp", "WEB-INF", "conf"), webapp.resolve("WEB-INF").resolve("conf"));
		Map<String, Object> context = new HashMap<>();
		context.put("getRealPath", webapp.toString() + File.separator);
		context.put("getContextPath", "");
		context.put("getServletContextName", "Delivery Server");
		ServletContext servletContext = proxy(ServletContext.class, context, (name, args) -> "getResourceAsStream"
				.equals(name) ? open(webapp.resolve(((String) args[0]).substring(1))) : null);
		Map<String, Object> config = new HashMap<>();
		config.put("getServletContext", servletContext);
		config.put("getServletName", "MasterServlet");
		servlet.init(proxy(ServletConfig.class, config, null));
	}

	@AfterAll
	static void stop() {
		servlet.destroy();
		// the times the program measured stay out of the tests that follow
		ResponseTimer.resetAll();
	}

	@Test
	void everyServiceOfTheServiceListRuns() {
		List<String> expected = new ArrayList<>();
		for (DiscoverSingleton.ServiceEntry entry : DiscoverSingleton.getServiceList()) {
			expected.add(entry.getName());
		}
		assertEquals(expected, Startup.getDiscoverSingleton().getServiceNames());
	}

	@Test
	void webletRequestIsAnsweredWithTheLicenceRefusal() throws Exception {
		assertTrue(WebletCache.existWeblet("xdump"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, Object> status = new HashMap<>();
		servlet.service(request("/xdump"), response(body, status));
		String answer = body.toString("UTF-8");
		assertTrue(answer.contains("<H1>Service currently not available </H1>\nLicense:"), answer);
		assertEquals(null, status.get("sendError"));
	}

	@Test
	@SuppressWarnings("deprecation") // an iolet is named without alias only by the string constructor
	void ioletAnswersTheWebletSessionAndAnUnknownIoletGetsTheErrorResponse() throws Exception {
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton()
				.get(SingletonEnum.WEBLETSESSIONPOOL);
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.XMAPS, request("/xdump"),
				"masterservlettest", true);
		IoletResponse answer = ClientBroker.handleRequest(session,
				new IoletRequestImpl(IoletCache.IoletAlias.DEMOSTATISTICS, "GetUserStatisticsXml", null));
		assertEquals("<report-data><rows><row><category>index</category><level>0</level></row>"
				+ "<row><category>news</category><level>0</level></row><row><category>magazine</category>"
				+ "<level>0</level></row><row><category>shop</category><level>0</level></row></rows></report-data>",
				answer.getValue());

		Exception error = assertThrows(RemoteExecutionException.class, () -> ClientBroker.handleRequest(session,
				new IoletRequestImpl("nosuchiolet", "Anything", null)));
		assertTrue(error.getMessage().contains("iolet nosuchiolet not found!"), error.getMessage());
	}

	private static HttpServletRequest request(String pathInfo) {
		Map<String, Object> values = new HashMap<>();
		values.put("getMethod", "GET");
		values.put("getServletPath", "/rde");
		values.put("getPathInfo", pathInfo);
		values.put("getRequestURI", "/rde" + pathInfo);
		values.put("getRequestURL", new StringBuffer("http://localhost:8080/rde" + pathInfo));
		values.put("getContextPath", "");
		values.put("getScheme", "http");
		values.put("getProtocol", "HTTP/1.1");
		values.put("getServerName", "localhost");
		values.put("getServerPort", 8080);
		values.put("getRemoteAddr", "127.0.0.1");
		values.put("getRemoteHost", "127.0.0.1");
		values.put("getLocale", Locale.ENGLISH);
		values.put("getCharacterEncoding", "UTF-8");
		values.put("getParameterMap", Collections.emptyMap());
		return proxy(HttpServletRequest.class, values, null);
	}

	private static HttpServletResponse response(ByteArrayOutputStream body, Map<String, Object> status) {
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener writeListener) {
			}
		};
		Map<String, Object> values = new HashMap<>();
		values.put("getOutputStream", out);
		values.put("getWriter", new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true));
		values.put("getCharacterEncoding", "UTF-8");
		return proxy(HttpServletResponse.class, values, (name, args) -> {
			if (name.startsWith("set") || name.equals("sendError")) {
				status.put(name, args[0]);
			}
			return null;
		});
	}

	/** Answers from the map by method name, else from the fallback, else a default of the return type. */
	private static <T> T proxy(Class<T> type, Map<String, Object> values, Call fallback) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
			String name = method.getName();
			if (values.containsKey(name)) {
				return values.get(name);
			}
			Object result = fallback == null ? null : fallback.call(name, args);
			if (result != null || method.getReturnType() == void.class) {
				return result;
			}
			Class<?> returnType = method.getReturnType();
			if (returnType == boolean.class) {
				return false;
			} else if (returnType == int.class || returnType == long.class) {
				return returnType == int.class ? (Object) 0 : (Object) 0L;
			} else if (returnType == java.util.Enumeration.class) {
				return Collections.emptyEnumeration();
			} else if (name.equals("toString")) {
				return type.getSimpleName() + " of " + MasterServletRequestTest.class.getSimpleName();
			} else if (name.equals("hashCode")) {
				return System.identityHashCode(p);
			} else if (name.equals("equals")) {
				return p == args[0];
			}
			return null;
		}));
	}

	private interface Call {
		Object call(String name, Object[] args) throws Exception;
	}

	private static InputStream open(Path file) {
		try {
			return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
		} catch (IOException ex) {
			return null;
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
