/*
 * Starts the program and initialises one filter, then runs it on a request for an existing
 * class-path file and on one for a missing file, recording in a status map what the response
 * received. The first test compares the bytes with the source file and expects an Expires date
 * header and no chain call. The second expects 404, no chain call and an empty body.
 */
package de.elvotec.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The filter that web.xml maps to /idearesc/* and /webjars/*: it serves the administration's
 * static files from the class path's META-INF/resources and answers 404 for others.
 */
class StaticIdeaResourcesFilterTest {

	private static RunningProgram program;

	private static final StaticIdeaResourcesFilter filter = new StaticIdeaResourcesFilter();

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("static-filter-test");
		filter.init(null);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void resourceOfTheClassPathIsServed() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, Object> status = new HashMap<>();
		// An array of one, so the chain lambda can set it; it must stay false when the filter
		// serves the file itself.
		boolean[] passedOn = new boolean[1];
		filter.doFilter(request("/idearesc/iproperties/idea.menu.properties"), RunningProgram.response(body, status),
				(req, res) -> passedOn[0] = true);
		// Read from src/main/resources, so the test expects the working directory to be the
		// project root.
		assertArrayEquals(Files.readAllBytes(Paths.get(
				"src/main/resources/META-INF/resources/idearesc/iproperties/idea.menu.properties")), body.toByteArray());
		assertEquals("Expires", status.get("setDateHeader"));
		assertNull(status.get("sendError"));
		assertFalse(passedOn[0]);
	}

	@Test
	void missingResourceIsNotFound() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, Object> status = new HashMap<>();
		// This chain marks the status map, so the assertNull below shows the filter answered by
		// itself.
		filter.doFilter(request("/idearesc/nosuchfile.css"), RunningProgram.response(body, status),
				(req, res) -> status.put("chain", true));
		assertEquals(404, status.get("sendError"));
		assertNull(status.get("chain"));
		assertEquals(0, body.size());
	}

	private static HttpServletRequest request(String uri) {
		// Only the request URI is overridden; everything else comes from the program's request.
		return new HttpServletRequestWrapper(RunningProgram.request(uri)) {
			@Override
			public String getRequestURI() {
				return uri;
			}
		};
	}
}
