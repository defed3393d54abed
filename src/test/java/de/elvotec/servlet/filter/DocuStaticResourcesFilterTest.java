/*
 * Starts the program and builds a temporary web application folder under target, holding one page
 * and a WEB-INF file, and puts one page in the writable area. Each case runs the filter with a
 * chain that writes "chain", so the body shows whether a file was served or the request passed on.
 * The request's session hands out a servlet context whose getRealPath joins the temporary folder
 * and the given path, which is how the filter reaches the web application's files.
 */
package de.elvotec.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.div.filesystem.FileNames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The documentation filter serves a file of the web application (not below WEB-INF) or else of the
 * writable area; paths that leave these folders pass on to the chain.
 */
class DocuStaticResourcesFilterTest {

	private static RunningProgram program;

	/**
	 * A single filter for the whole class, initialised once in start after the program is running.
	 */
	private static final DocuStaticResourcesFilter filter = new DocuStaticResourcesFilter();

	private static Path webapp;

	private static File inWritableArea;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("docu-filter-test");
		filter.init(null);
		// A new folder on each run, created below target of the working directory. Its path is
		// absolute, so getRealPath returns absolute paths.
		webapp = Files.createTempDirectory(Paths.get("target"), "docu-webapp").toAbsolutePath();
		Files.createDirectories(webapp.resolve("docu"));
		Files.write(webapp.resolve("docu/index.html"), "web application".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(webapp.resolve("WEB-INF"));
		Files.write(webapp.resolve("WEB-INF/secret.txt"), "secret".getBytes(StandardCharsets.UTF_8));
		// the file that the path /docu/../../../pom.xml names from the web application
		assertTrue(webapp.resolve("docu/../../../pom.xml").toFile().isFile());
		// Placed in the writable area so the second case is served from there. stop deletes the
		// file but leaves its folder.
		inWritableArea = new File(FileNames.getWritableArea(), "docu/docufiltertest.html");
		inWritableArea.getParentFile().mkdirs();
		Files.write(inWritableArea.toPath(), "writable area".getBytes(StandardCharsets.UTF_8));
	}

	@AfterAll
	static void stop() {
		inWritableArea.delete();
		program.stop();
	}

	@ParameterizedTest
	@CsvSource({"/docu/index.html, web application", "/docu/docufiltertest.html, writable area",
			"/WEB-INF/secret.txt, chain", "/docu/../../../pom.xml, chain", "/docu/nosuchfile.html, chain"})
	void fileIsServedOrPassedOn(String path, String expected) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		filter.doFilter(request(path), RunningProgram.response(body, new HashMap<>()),
				(req, res) -> body.write("chain".getBytes(StandardCharsets.UTF_8)));
		assertEquals(expected, body.toString("UTF-8"));
	}

	private static HttpServletRequest request(String uri) {
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] {ServletContext.class}, (p, method, args) -> method.getName().equals("getRealPath")
						? webapp.toString() + "/" + args[0] : null);
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class<?>[] {HttpSession.class},
				(p, method, args) -> method.getName().equals("getServletContext") ? context : null);
		// The wrapper supplies the URI and the session; all other calls go to the program's
		// request.
		return new HttpServletRequestWrapper(RunningProgram.request(uri)) {
			@Override
			public String getRequestURI() {
				return uri;
			}

			@Override
			public HttpSession getSession() {
				return session;
			}
		};
	}
}
