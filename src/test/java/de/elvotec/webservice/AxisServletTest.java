/*
 * Starts the program, then initialises one AxisServletConfigAndDelegate with a ServletConfig and a
 * ServletContext built as dynamic proxies. It sends the servlet hand-built HTTP requests: a SOAP
 * POST to ContentImport and two WSDL GETs of InfoService. Requests and responses are proxies too,
 * answered from a map of method name to value, so each test lists just the servlet API calls it
 * needs. The response collects the servlet's output in a byte array that the assertions read as
 * UTF-8. The servlet is destroyed before the program stops.
 */
package de.elvotec.webservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.locale.SysProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SOAP services through the servlet web.xml declares for /services: AxisServletConfigAndDelegate
 * loads the program's AxisServlet, whose engine EngineConfigurationFactory configures from
 * WEB-INF/server-config.wsdd, and hands it the posted SOAP request.
 */
class AxisServletTest {

	private static RunningProgram program;

	private static AxisServletConfigAndDelegate servlet;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("axis-servlet-test");
		// getRealPath is stored as a plain value, so the context answers this absolute WEB-INF
		// path for whatever argument it is asked about.
		String webInf = new File("src/main/webapp/WEB-INF").getAbsolutePath();
		Map<String, Object> context = new HashMap<>();
		context.put("getRealPath", webInf);
		context.put("getContextPath", "/cps");
		context.put("getServletContextName", "Delivery Server");
		ServletContext servletContext = proxy(ServletContext.class, context);
		Map<String, Object> config = new HashMap<>();
		config.put("getServletContext", servletContext);
		config.put("getServletName", "AxisServlet");
		// init receives the servlet name AxisServlet and the context above.
		servlet = new AxisServletConfigAndDelegate();
		servlet.init(proxy(ServletConfig.class, config));
	}

	@AfterAll
	static void stop() {
		servlet.destroy();
		program.stop();
	}

	@Test
	void postedSoapCallOfContentImportIsAnswered() throws Exception {
		// An RPC-encoded envelope that calls getServiceVersion in the ContentImport namespace with
		// no arguments.
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><ns1:getServiceVersion xmlns:ns1=\"ContentImport\""
				+ " soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/></soapenv:Body></soapenv:Envelope>";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		servlet.service(post("/ContentImport", envelope), response(body));
		String answer = body.toString(StandardCharsets.UTF_8);
		assertTrue(answer.contains("getServiceVersionResponse"), answer);
		// The answer must carry the service's revision text as well as the response element.
		assertTrue(answer.contains("$Revision: 1.69 $"), answer);
	}

	@Test
	void wsdlBehindTheXidPrefixIsThatOfTheService() throws Exception {
		// The path has an XID- prefix before the service name, yet the WSDL answered must still be
		// InfoService's.
		Map<String, Object> values = request("/XID-axistest/InfoService", "GET");
		// A query string of wsdl asks for the service description; getParameter answers null for
		// every name.
		values.put("getQueryString", "wsdl");
		values.put("getParameter", (Function<Object, Object>) name -> null);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		servlet.service(proxy(HttpServletRequest.class, values), response(body));
		String wsdl = body.toString(StandardCharsets.UTF_8);
		assertTrue(wsdl.contains("<wsdl:operation name=\"getProjectNames\""), wsdl);
	}

	@Test
	void wsdlOfAServiceNamesTheEndpointOfTheConfiguredHost() throws Exception {
		Map<String, Object> values = request("/InfoService", "GET");
		values.put("getQueryString", "wsdl");
		values.put("getParameter", (Function<Object, Object>) name -> null);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// the host the clients see in front of a proxy
		SysProp.setProperty("reddot.webservices.host", "cps.example.org");
		// The property is reset to null in the finally block, so later requests see no configured
		// host.
		try {
			servlet.service(proxy(HttpServletRequest.class, values), response(body));
		} finally {
			SysProp.setProperty("reddot.webservices.host", null);
		}
		String wsdl = body.toString(StandardCharsets.UTF_8);
		assertTrue(wsdl.contains("<wsdl:operation name=\"getProjectNames\""), wsdl);
		// The host comes from the property, while the port 8080, the context path /cps and the
		// path /services/InfoService match the request.
		assertTrue(wsdl.contains("location=\"http://cps.example.org:8080/cps/services/InfoService\""), wsdl);
	}

	private static HttpServletRequest post(String pathInfo, String content) {
		// The content length is the UTF-8 byte count of the envelope.
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		Map<String, Object> values = request(pathInfo, "POST");
		values.put("getContentType", "text/xml; charset=utf-8");
		values.put("getContentLength", bytes.length);
		// the SOAP client's action header; no other header is sent
		values.put("getHeader", (Function<Object, Object>) header -> "SOAPAction".equalsIgnoreCase((String) header) ? "\"\"" : null);
		// The stream hands out the envelope byte by byte; read() gives -1 at its end, and
		// isFinished() turns true once no byte remains.
		values.put("getInputStream", new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
			}
		});
		return proxy(HttpServletRequest.class, values);
	}

	/** @return the values of a request of a browser on localhost for the path below /cps/services */
	private static Map<String, Object> request(String pathInfo, String method) {
		// Callers add their own entries, such as a query string, headers or a body, before turning
		// the map into a proxy.
		Map<String, Object> values = new HashMap<>();
		values.put("getMethod", method);
		values.put("getServletPath", "/services");
		values.put("getPathInfo", pathInfo);
		values.put("getRequestURI", "/cps/services" + pathInfo);
		values.put("getRequestURL", new StringBuffer("http://localhost:8080/cps/services" + pathInfo));
		values.put("getContextPath", "/cps");
		values.put("getScheme", "http");
		values.put("getProtocol", "HTTP/1.1");
		values.put("getServerName", "localhost");
		values.put("getServerPort", 8080);
		values.put("getRemoteAddr", "127.0.0.1");
		values.put("getRemoteHost", "127.0.0.1");
		values.put("getLocale", Locale.ENGLISH);
		values.put("getCharacterEncoding", "UTF-8");
		values.put("getParameterMap", Collections.emptyMap());
		return values;
	}

	private static HttpServletResponse response(ByteArrayOutputStream body) {
		// Only the encoding and the output stream are given; setters return nothing, and other
		// getters fall to the proxy's defaults.
		Map<String, Object> values = new HashMap<>();
		values.put("getCharacterEncoding", "UTF-8");
		values.put("getOutputStream", new ServletOutputStream() {
			@Override
			public void write(int b) {
				// Every byte the servlet writes lands in body.
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		});
		return proxy(HttpServletResponse.class, values);
	}

	/** Answers from the map by method name (a function gets the first argument), else a default of the return type. */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Map<String, Object> values) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
			String name = method.getName();
			// A Function value is applied to the first argument only, which suits one-argument
			// getters such as getHeader(name); any other stored value is returned whatever the
			// arguments.
			if (values.get(name) instanceof Function) {
				return ((Function<Object, Object>) values.get(name)).apply(args[0]);
			} else if (values.containsKey(name)) {
				return values.get(name);
			}
			// Unlisted methods get false, 0, 0L or an empty enumeration by return type, so lookups
			// of header or attribute names find nothing.
			Class<?> returnType = method.getReturnType();
			if (returnType == boolean.class) {
				return false;
			} else if (returnType == int.class) {
				return 0;
			} else if (returnType == long.class) {
				return 0L;
			} else if (returnType == java.util.Enumeration.class) {
				return Collections.emptyEnumeration();
			} else if (name.equals("toString")) {
				return type.getSimpleName() + " of " + AxisServletTest.class.getSimpleName();
			} else if (name.equals("hashCode")) {
				return System.identityHashCode(p);
			} else if (name.equals("equals")) {
				return p == args[0];
			}
			// Any other unlisted method, including object-returning getters, answers null.
			return null;
		}));
	}
}
