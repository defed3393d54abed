/*
 * Checks the placeholder controller that PlaceholderTokenControllerFactory.newInstance builds for
 * a weblet session and request of a running program. The program is started once for the class,
 * and each test gets a new session from the program's weblet session pool plus a request scanned
 * from a path and bound to that session. The replace helper builds a controller for the pair and
 * runs PlaceholderUtils.replace over a text, so each assertion compares the whole output text. The
 * URL tests pass their own UrlPlaceholderController as the last factory argument, to see which
 * controller the URL placeholder goes through.
 */
package de.elvotec.liveserver.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The placeholders of a page in the started program, with the handlers that
 * PlaceholderTokenControllerFactory adds for a weblet session and request (report, function, url,
 * otds, otcs and sso ticket).
 */
class PlaceholderTokenControllerFactoryTest {

	/**
	 * Shared by every test in the class: it is started in start before any setUp runs and stopped
	 * in stop after the last test.
	 */
	private static RunningProgram program;

	private WebletSession session;
	private DSWebletRequest request;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("placeholder-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@BeforeEach
	void setUp() throws Exception {
		// The pool is looked up in the discovery singleton, which the program started in start
		// fills. The cast gives access to createWebletSession.
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// A new session for each test keeps session values, such as the visits value and the
		// browser data counter, from carrying over into the next test.
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/xdump"), "placeholdertest", true);
		// The request is scanned from the same path as the session's request and then bound to it,
		// so the controller sees the session through the request as well as directly.
		request = WebletRequestUtils.scanRequest(ThreadId.DUMMY, RunningProgram.request("/xdump"));
		request.setSession(session);
	}

	private String replace(String text) {
		// A new controller for each call, built from the current session and request. The three
		// nulls leave the optional arguments unset; the last of them is the
		// UrlPlaceholderController that the URL tests pass in.
		PlaceholderTokenController controller = PlaceholderTokenControllerFactory.newInstance(session, request, null, null, null);
		StringBuilder out = new StringBuilder();
		PlaceholderUtils.replace(controller, text, out);
		return out.toString();
	}

	@Test
	void functionPlaceholderRunsTheFunctionsOnTheValue() {
		// The function chain runs on the value after the second colon: abc becomes ABC through
		// toUpperCase(), then ABC! through concat('!'). The angle brackets around the placeholder
		// are copied unchanged.
		assertEquals("<ABC!>", replace("<#RDE-FUNCTION:toUpperCase().concat('!'):abc/#>"));
	}

	@Test
	void attributesOfTheRequestAndTheSessionAreRead() {
		request.setParameter("name", "bob");
		session.putValue("visits", "3");

		// The form is source:name#default#functions. The request parameter bob goes through
		// toUpperCase() and becomes BOB. The session value 3 is read unchanged. The missing
		// request parameter falls back to the default "-".
		assertEquals("[BOB] [3] [-]", replace("[#RDE-REQUEST:name#-#toUpperCase()/#] [#RDE-SESSION:visits#-/#] [#RDE-REQUEST:missing#-/#]"));
	}

	@Test
	void urlPlaceholderKeepsAbsoluteLinksAndLinksOfWebletsThatBuildNone() {
		// only the page weblets (xchg, xfw, ...) rebuild relative links; they need a project
		assertEquals("<http://example.org/a.htm> <page.htm>", replace("<#RDE-URL:http://example.org/a.htm/#> <#RDE-URL:page.htm/#>"));
	}

	@Test
	void preparedUrlPlaceholdersOfThePageAreKeptPerLink() {
		// The factory from DSHelperProvider gives a new controller. That controller then hands out
		// the prepared placeholders for this test's links.
		UrlPlaceholderController urls = DSHelperProvider.get(UrlPlaceholderControllerFactory.class).newInstance();
		PreparedUrlPlaceholder prepared = urls.get("http://example.org/b.htm", "", session, request);

		// Asking again with the same pattern and switches returns the very same object, so one
		// prepared placeholder is kept for each link.
		assertSame(prepared, urls.get("http://example.org/b.htm", "", session, request));
		assertEquals("http://example.org/b.htm", prepared.getContent(session, request));
		PlaceholderTokenController controller = PlaceholderTokenControllerFactory.newInstance(session, request, null, null, urls);
		StringBuilder out = new StringBuilder();
		PlaceholderUtils.replace(controller, "<#RDE-URL:http://example.org/b.htm/#>", out);
		assertEquals("<http://example.org/b.htm>", out.toString());
	}

	@Test
	void urlPlaceholderAsksTheUrlPlaceholderControllerOfThePage() {
		UrlPlaceholderController urls = DSHelperProvider.get(UrlPlaceholderControllerFactory.class).newInstance();
		List<String> asked = new ArrayList<>();
		// The lambda records each pattern it is asked for and then delegates to a real controller.
		// The list holding exactly one pattern shows that the single URL placeholder was resolved
		// through this controller, and only once.
		PlaceholderTokenController controller = PlaceholderTokenControllerFactory.newInstance(session, request, null, null, (pattern, switches, s, r) -> {
			asked.add(pattern);
			return urls.get(pattern, switches, s, r);
		});
		StringBuilder out = new StringBuilder();
		PlaceholderUtils.replace(controller, "<#RDE-URL:http://example.org/c.htm/#>", out);
		assertEquals("<http://example.org/c.htm>", out.toString());
		assertEquals(List.of("http://example.org/c.htm"), asked);
	}

	@Test
	void pageLinkOfAnUnknownProjectIsLeftToTheInlineFunction() throws Exception {
		// This request is scanned from a page weblet path and carries a project id that no project
		// has. That is the case where a relative link would need its project.
		DSWebletRequest page = WebletRequestUtils.scanRequest(ThreadId.DUMMY, RunningProgram.request("/xchg"));
		page.setSession(session);
		page.setParameter("rdeProjectID", "nosuchproject");
		UrlPlaceholderController urls = DSHelperProvider.get(UrlPlaceholderControllerFactory.class).newInstance();
		// For the unknown project, the prepared placeholder's content is null rather than the link
		// text.
		assertNull(urls.get("page.htm", "", session, page).getContent(session, page));
	}

	@Test
	void ticketOfAnUnknownHttpServiceIsEmpty() {
		// Neither ticket kind finds the unknown service, and each one writes nothing, so only the
		// empty bracket pairs remain.
		assertEquals("[][]", replace("[#RDE-OTCSTICKET:nosuchservice/#][#RDE-SSOTICKET:nosuchservice/#]"));
	}

	@Test
	void reportingPlaceholderWithoutModeStaysAsItIs() {
		// With no mode between the type and the value, the reporting placeholder is copied out
		// literally, end mark included.
		assertEquals("#RDE-REPORTING:report/#", replace("#RDE-REPORTING:report/#"));
	}

	@Test
	void reportingPixelsOfNoConnectorGiveNothingAndBrowserDataIsCounted() {
		// Neither pixel finds a connector, so both write nothing.
		assertEquals("[][]", replace("[#RDE-REPORTING:REPDATA:nopixel.browser/#][#RDE-REPORTING:REPDATA:nopixel.acknowledge/#]"));
		// the browser data went out once in this session
		assertEquals(1, session.getAttribute("rdeReport-browserDataSent"));
	}

	@Test
	void otdsPlaceholderGivesNoLinkWithoutOtdsConfiguration() {
		// Without an OTDS configuration, the placeholder writes nothing between the angle
		// brackets.
		assertEquals("<>", replace("<#RDE-OTDS:page.htm/#>"));
	}
}
