/*
 * Starts the program once for all tests, takes an iolet session and the constraint expression
 * cache from its singleton registry, and builds a fresh evaluation context for each request value.
 * Each test fetches expressions through that shared cache, evaluates them in the context and
 * checks the result, the context's error message and the cache's bind count. The bind count is
 * read before each test's fetches and compared after them, so the assertions check a difference
 * and do not depend on expressions cached by earlier tests.
 */
package de.elvotec.xmaps.constraints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCacheImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Expression constraints (who may see a content or registry entry) as the program evaluates them:
 * parsed and cached by the ConstraintExpressionCache service of the started program, evaluated in
 * a ConstraintsEvaluationContextImpl whose inline functions read the request of the session.
 */
class ConstraintExpressionsTest {

	private static RunningProgram program;

	private static Session session;

	/**
	 * Held as the implementation class, whose getBindCount the tests read to count how many
	 * expressions the cache stored.
	 */
	private static ConstraintExpressionCacheImpl cache;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("constraints-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// The iolet session of a weblet session; its user is the user of every evaluation context
		// built below.
		session = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "constraintstest", true).getIoletSession();
		cache = (ConstraintExpressionCacheImpl) Startup.getDiscoverSingleton().get(ConstraintExpressionCache.class);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/** the context of a request whose parameter dept has the given value */
	private static ConstraintsEvaluationContextImpl request(String dept) {
		MapParameterHandler request = new MapParameterHandler();
		request.setParameter("dept", dept);
		// A new context per call, so error messages and collected data of one test never reach
		// another.
		ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl(session.getSessionUserData().getUser(), null);
		// The parser data wraps the session and the map of request parameters, which is where the
		// inline function [#request:dept#] reads its value.
		context.getInlineFunctionParser().setDatas(new BasicInlineFunctionParserDatas(session, request));
		// Called last, once the parser already has its data.
		context.init();
		return context;
	}

	@Test
	void expressionGrantsByTheRequestValueAndIsCachedOnce() {
		// "2 lt 1" is false, so "not (2 lt 1)" is true and the whole expression is true exactly
		// when dept is "sales".
		String constraint = "[#request:dept#] eq \"sales\" and not (2 lt 1)";
		long binds = cache.getBindCount();

		ConstraintsEvaluationContextImpl sales = request("sales");
		// The first fetch of this string parses it and binds it into the cache; a parse problem
		// would land in the context's error message instead.
		Expression expression = cache.fetch(constraint, sales);
		assertNull(sales.getErrorMessage());
		assertTrue(expression.evaluate(sales));
		ConstraintsEvaluationContextImpl support = request("support");
		// The same string is fetched again with a "support" context; the cached expression now
		// yields false, so the request value is read at evaluation time and not when parsing.
		assertFalse(cache.fetch(constraint, support).evaluate(support));

		// Two fetches of one string add exactly one binding: the second fetch is served from the
		// cache.
		assertEquals(binds + 1, cache.getBindCount());
	}

	@Test
	void expressionCollectingDataKeepsItsValue() {
		ConstraintsEvaluationContextImpl context = request("sales");
		// With data collection switched on, the logical results stay the same: "false and true" is
		// false and "true or false" is true.
		context.setCollectData(true);
		assertFalse(cache.fetch("false and true", context).evaluate(context));
		assertTrue(cache.fetch("true or false", context).evaluate(context));
	}

	@Test
	void unclosedStringIsReportedAndNotCached() {
		long binds = cache.getBindCount();
		ConstraintsEvaluationContextImpl context = request("sales");

		// The second string literal opens with a quote and is never closed; the returned value is
		// not used.
		cache.fetch("\"sales\" eq \"sales", context);

		// The context's error message is also the assertion message, so a failure shows what was
		// reported instead.
		assertTrue(context.getErrorMessage().startsWith("unclosed string literal:"), context.getErrorMessage());
		// A string that fails to parse leaves the bind count unchanged.
		assertEquals(binds, cache.getBindCount());
	}
}
