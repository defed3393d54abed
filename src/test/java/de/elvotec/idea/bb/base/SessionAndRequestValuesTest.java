/*
 * Starts the program and creates one XMAPS weblet session. The single test builds a weblet request
 * over a fixed parameter map and hands both to an inline function parser, whose replacement text
 * shows the values the session and request sources deliver. A value set later through
 * SessionParameterHandler is read through the same parser, so the parser sees session changes made
 * after it was created.
 */
package de.elvotec.idea.bb.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The values of a weblet session and of the weblet request as placeholder expressions read them
 * ([#session:...#], [#request:...#]); session values written through the session source are
 * attributes of the session.
 */
class SessionAndRequestValuesTest {

	private static RunningProgram program;

	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("session-values-test");
		// The pool comes from the discovery singleton and is cast to its implementation, which
		// offers createWebletSession.
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton()
				.get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/x"), "sessionvaluestest",
				true);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void sessionAttributesAndRequestParametersAreReadByTheExpressions() {
		Map<String, String[]> parameters = Collections.singletonMap("name", new String[] {"bob"});
		// The wrapper overrides all three parameter accessors, so scanRequest sees name=bob
		// whichever one it calls. getParameter gives the first value, or null for an unknown name.
		DSWebletRequest request = WebletRequestUtils.scanRequest(ThreadCenter.getThreadInfo().getId(),
				new HttpServletRequestWrapper(RunningProgram.request("/xdump")) {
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
						return parameters.containsKey(name) ? parameters.get(name)[0] : null;
					}
				});
		session.setAttribute("color", "blue");
		InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(
				new BasicInlineFunctionParserDatas(session, request.getRequestParameterHandler()));

		assertEquals("blue bob", parser.replaceInlineExpression("[#session:color#] [#request:name#]"));
		// The text after the second # is the default, used when the session has no such value.
		assertEquals("none", parser.replaceInlineExpression("[#session:nosuchvalue#none#]"));

		// The handler takes an array of values; the single value L ends up as a plain string
		// attribute equal to "L".
		new SessionParameterHandler(session).setParameter("size", new String[] {"L"});
		assertEquals("L", session.getAttribute("size"));
		assertEquals("L", parser.replaceInlineExpression("[#session:size#]"));
	}
}
