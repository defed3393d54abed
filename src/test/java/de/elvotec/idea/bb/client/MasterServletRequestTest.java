/*
 * Each test sends work into the one program started for the class. The service list is compared
 * with the running singleton's names. A GET and a PUT go through program.service into a captured
 * body and status map, and an iolet call goes through ClientBroker with a fresh weblet session.
 * The status map records sendError, so a null entry means the answer was written as a normal body.
 */
package de.elvotec.idea.bb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.DiscoverSingleton;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequestWrapper;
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

	/**
	 * Shared by all tests: started once before them and stopped after them.
	 */
	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("master-servlet-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void everyServiceOfTheServiceListRuns() {
		List<String> expected = new ArrayList<>();
		for (DiscoverSingleton.ServiceEntry entry : DiscoverSingleton.getServiceList()) {
			expected.add(entry.getName());
		}
		// Compared as ordered lists, so the started singleton must report the same names in the
		// same order as the static service list.
		assertEquals(expected, Startup.getDiscoverSingleton().getServiceNames());
	}

	@Test
	void webletRequestIsAnsweredWithTheLicenceRefusal() throws Exception {
		assertTrue(WebletCache.existWeblet("xdump"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, Object> status = new HashMap<>();
		// The response writes its body into the byte stream and any sendError code into the status
		// map.
		program.service(RunningProgram.request("/xdump"), RunningProgram.response(body, status));
		String answer = body.toString("UTF-8");
		// Without a licence, even the existing xdump weblet returns the refusal page, and it comes
		// as body text, not as an error status.
		assertTrue(answer.contains("<H1>Service currently not available </H1>\nLicense:"), answer);
		assertEquals(null, status.get("sendError"));
	}

	@Test
	void httpMethodThatThePathDoesNotAcceptIsRefused() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, Object> status = new HashMap<>();
		// Only getMethod is overridden, so this is the xdump request except for the PUT method.
		program.service(new HttpServletRequestWrapper(RunningProgram.request("/xdump")) {
			@Override
			public String getMethod() {
				return "PUT";
			}
		}, RunningProgram.response(body, status));
		assertEquals(HttpServletResponse.SC_METHOD_NOT_ALLOWED, status.get("sendError"));
		// The refusal is a sendError with 405 and an empty body.
		assertEquals(0, body.size());
	}

	@Test
	@SuppressWarnings("deprecation") // an iolet is named without alias only by the string constructor
	void ioletAnswersTheWebletSessionAndAnUnknownIoletGetsTheErrorResponse() throws Exception {
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton()
				.get(SingletonEnum.WEBLETSESSIONPOOL);
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/xdump"),
				"masterservlettest", true);
		// DEMOSTATISTICS runs without a licence; GetUserStatisticsXml is called with no parameter,
		// and its value is the XML string compared below.
		IoletResponse answer = ClientBroker.handleRequest(session,
				new IoletRequestImpl(IoletCache.IoletAlias.DEMOSTATISTICS, "GetUserStatisticsXml", null));
		assertEquals("<report-data><rows><row><category>index</category><level>0</level></row>"
				+ "<row><category>news</category><level>0</level></row><row><category>magazine</category>"
				+ "<level>0</level></row><row><category>shop</category><level>0</level></row></rows></report-data>",
				answer.getValue());

		// The unknown name comes back as a RemoteExecutionException whose message names the iolet.
		Exception error = assertThrows(RemoteExecutionException.class, () -> ClientBroker.handleRequest(session,
				new IoletRequestImpl("nosuchiolet", "Anything", null)));
		assertTrue(error.getMessage().contains("iolet nosuchiolet not found!"), error.getMessage());
	}
}
