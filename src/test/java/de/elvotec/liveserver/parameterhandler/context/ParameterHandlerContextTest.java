/*
 * Starts the program, creates a weblet session, and writes size=L into a context named "box"
 * before entering it. The context is then entered for the REQUEST scope around a wrapped request
 * handler holding color=red. Inside the context, reads see both the request and context
 * attributes, and a write shadows the request value; after exitContext the request shows only its
 * own values again. Unbinding the session id from the ResourceBinder ends the session's contexts,
 * and getContextScopeList turns a semicolon list into a set of scopes.
 */
package de.elvotec.liveserver.parameterhandler.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.util.bind.ResourceBinder;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Attribute contexts of the started program (service PARAMETERHANDLERCONTEXTMANAGER) as a
 * context dynament enters them: inside a context the request attributes are read through the
 * context, writes stay in it, and the context's own attributes live as long as the session.
 */
class ParameterHandlerContextTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("parameterhandler-context-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void contextReadsThroughKeepsItsWritesAndEndsWithTheSession() throws Exception {
		// The pool comes from the discovery registry, so the program must already be started.
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/xdump"), "contexttest", true);
		ParameterHandlerContextManager manager = ParameterHandlerContextManager.getInstance();
		MapParameterHandler requestValues = new MapParameterHandler();
		requestValues.setParameter("color", "red");
		// The wrapper lets enterContext change the handler behind it, while the test keeps reading
		// the same object inside and after the context.
		WrappedParameterHandler request = new WrappedParameterHandler(requestValues);
		// Also wrapped, but only REQUEST is entered, so it keeps its plain MapParameterHandler, as
		// asserted below.
		WrappedParameterHandler sessionValues = new WrappedParameterHandler(new MapParameterHandler());
		ParameterHandlerContextKey box = new ParameterHandlerContextKey(session.getId(), "box");
		// Written before the context is entered; the value appears through the request once the
		// context is entered.
		manager.get(session, box, NameBean.REQUEST_BEAN).setParameter("size", "L");

		ParameterHandlerContextUtils.ContextBlockBean block = ParameterHandlerContextUtils.enterContext(session,
				ParameterHandlerContextUtils.getContextScopeList("REQUEST"), box, request, sessionValues);
		assertEquals("red", request.getParameter("color"));
		assertEquals("L", request.getParameter("size"));
		// The write stays in the context, not in requestValues, so "red" is read again after exit.
		request.setParameter("color", "blue");
		assertEquals("blue", request.getParameter("color"));
		assertTrue(sessionValues.getParameterHandler() instanceof MapParameterHandler, "the session scope was not entered");
		// exitContext takes the scopes to leave and the block returned by enterContext, and the
		// request wrapper then reads its own values again.
		ParameterHandlerContextUtils.exitContext(Collections.singleton(AttributeConstants.Source.REQUEST), block);

		assertEquals("red", request.getParameter("color"));
		assertNull(request.getParameter("size"));

		// another context of the session has attributes of its own
		ParameterHandlerContextKey other = new ParameterHandlerContextKey(session.getId(), "other");
		// Same session, different name: a separate attribute set, so size is null there.
		assertNull(manager.get(session, other, NameBean.REQUEST_BEAN).getParameter("size"));

		// Unbinding the session id ends the session here; afterwards the box context has no
		// handlers left.
		ResourceBinder.getInstance().unbind(session.getId());
		assertFalse(manager.get(box).iterator().hasNext());
		// Empty entries, duplicates and unknown names are dropped, so
		// "REQUEST;;SESSION;REQUEST;nosuchscope" yields only REQUEST and SESSION.
		assertEquals(new HashSet<>(Arrays.asList(AttributeConstants.Source.REQUEST, AttributeConstants.Source.SESSION)),
				ParameterHandlerContextUtils.getContextScopeList("REQUEST;;SESSION;REQUEST;nosuchscope"));
	}
}
