/*
 * Starts the program once for the class and drives DemoCallWeblet through one request to
 * /democall, whose parameters are replaced by a fixed map naming the alias xdump and the remainder
 * show. The weblet session comes from the session pool, the wrapped servlet request is scanned
 * into a DSWebletRequest, and the caller weblet and the session are attached before the request is
 * initialised. The response writes into an in-memory body. The assertion checks only that this
 * body holds the licence refusal heading, so it passes on the refused page and not on the called
 * weblet's own output.
 */
package de.elvotec.idea.bb.weblet.support;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.samples.DemoCallWeblet;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A weblet calls another weblet (WebletResponseUtils.callWeblet, as DemoCallWeblet does through
 * WebletAdapter.callWeblet): the request is cloned for the named weblet, which the master weblet
 * runs into the caller's response. Without a licence the named weblet is refused, so its page is
 * the master weblet's licence refusal.
 */
class WebletCallTest {

	/**
	 * Shared by the class: set in start and stopped in stop after all tests.
	 */
	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("weblet-call-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void calledWebletWritesItsPageIntoTheCallersResponse() throws Exception {
		// The three overrides below all read this map, so getParameter, getParameterValues and
		// getParameterMap report the same two parameters.
		Map<String, String[]> parameters = new HashMap<>();
		parameters.put("alias", new String[] {"xdump"});
		parameters.put("remainder", new String[] {"show"});
		HttpServletRequest http = new HttpServletRequestWrapper(RunningProgram.request("/democall")) {
			@Override
			public Map<String, String[]> getParameterMap() {
				return parameters;
			}

			@Override
			public String[] getParameterValues(String name) {
				return parameters.get(name);
			}

			@Override
			public String getParameter(String name) {
				// The containsKey check keeps an absent name from failing on [0] and gives null
				// for it instead; a present name yields its first value, e.g. "show" for
				// remainder.
				return parameters.containsKey(name) ? parameters.get(name)[0] : null;
			}
		};
		// The cast to the implementation class is needed because createWebletSession is called on
		// it.
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton()
				.get(SingletonEnum.WEBLETSESSIONPOOL);
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.XMAPS, http, "weblet-call-test", true);
		// The id of the current thread's info is passed with the wrapped request, so the scanned
		// request sees the replaced parameters.
		DSWebletRequest request = WebletRequestUtils.scanRequest(ThreadCenter.getThreadInfo().getId(), http);
		DemoCallWeblet caller = new DemoCallWeblet();
		request.getRequestData().setWeblet(caller);
		WebletRequestUtils.setSession(session, request);
		// init is called only after the weblet and the session have been set on the request.
		request.init();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The servlet response writes into body, with an empty header map.
		DSWebletResponse response = new DSWebletResponseImpl(RunningProgram.response(body, new HashMap<>()), request);

		caller.handleRequest(session, request, response);

		// The bytes are decoded as UTF-8 before searching for the heading.
		String answer = body.toString("UTF-8");
		// The whole body is the failure message, so a different page shows up in the report.
		assertTrue(answer.contains("<H1>Service currently not available </H1>\nLicense:"), answer);
	}
}
