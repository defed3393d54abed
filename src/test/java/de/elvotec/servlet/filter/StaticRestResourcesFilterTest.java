/*
 * Starts the program and runs the filter on three paths through the get helper. The helper builds
 * a request whose servlet context has an empty context path, records the chain call in the status
 * map and returns the bytes written. The text file is expected with its placeholders filled from
 * the request and ServerInfo, the properties file byte for byte, and a missing file is expected to
 * reach the chain with nothing written.
 */
package de.elvotec.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The filter of the rest-api files (class path META-INF/resources): text files get the host, port,
 * rde prefix and context root of the request and server, other files are served as they are.
 */
class StaticRestResourcesFilterTest {

	private static RunningProgram program;

	private static final StaticRestResourcesFilter filter = new StaticRestResourcesFilter();

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("rest-filter-test");
		filter.init(null);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void placeholdersOfTextFilesAreReplaced() throws Exception {
		ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
		Map<String, Object> status = new HashMap<>();
		// Expected text: the request's host and port, then the rde prefix and context root that
		// ServerInfo reports, ending in a newline.
		assertEquals("base=localhost:8080 rde=" + serverInfo.getRdeAbsolutePrefix() + " root="
				+ serverInfo.getContextRoot() + "\n", get("/rest-api/resttest.txt", status).toString("UTF-8"));
		// The response recorded this value through setContentType for the text file.
		assertEquals("text/plain", status.get("setContentType"));
	}

	@Test
	void otherFilesAreServedAsTheyAre() throws Exception {
		Map<String, Object> status = new HashMap<>();
		assertArrayEquals(Files.readAllBytes(Paths.get(
				"src/main/resources/META-INF/resources/idearesc/iproperties/idea.menu.properties")),
				get("/idearesc/iproperties/idea.menu.properties", status).toByteArray());
		// The filter served the file itself, so the chain was never called.
		assertNull(status.get("chain"));
	}

	@Test
	void missingFileIsPassedDownTheChain() throws Exception {
		Map<String, Object> status = new HashMap<>();
		assertEquals(0, get("/rest-api/nosuchfile.txt", status).size());
		// For a missing file the chain is called and the body stays empty.
		assertEquals(true, status.get("chain"));
	}

	private static ByteArrayOutputStream get(String uri, Map<String, Object> status) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletRequest request = new HttpServletRequestWrapper(RunningProgram.request(uri)) {
			@Override
			public String getRequestURI() {
				return uri;
			}

			@Override
			public ServletContext getServletContext() {
				// The context answers only getContextPath, with an empty path; every other method
				// returns null.
				return (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] {ServletContext.class},
						(p, method, args) -> method.getName().equals("getContextPath") ? "" : null);
			}
		};
		// The chain marks status, so the tests can tell a served file from one passed on.
		filter.doFilter(request, RunningProgram.response(body, status), (req, res) -> status.put("chain", true));
		return body;
	}
}
