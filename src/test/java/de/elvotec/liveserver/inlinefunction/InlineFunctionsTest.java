/*
 * Builds an InlineFunctionManager by hand with three function objects, each added under a name,
 * and parses notations against a request-only attribute source. The tests cover chained calls, a
 * call qualified by a registered name, calls that fail or are unknown and leave the value
 * unchanged, a function that receives every value of a multi-valued attribute, and the lower-level
 * entry points parseFunction and handleFunctions.
 */
package de.elvotec.liveserver.inlinefunction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Inline notations with the inline functions registered under the names and as global functions the
 * way InlineFunctionManagerExt registers them.
 */
class InlineFunctionsTest {

	private MapParameterHandler request;
	private InlineFunctionParser parser;

	@BeforeEach
	void setUp() {
		InlineFunctionManager manager = new InlineFunctionManager();
		manager.addObject("rdeDefault", new DefaultInlineFunctions(), true);
		manager.addObject("rdeSql", new RdbSqlInlineFunctions(), true);
		manager.addObject("rdeInlineMath", new InlineFunctionMath(), true);
		request = new MapParameterHandler();
		ParameterHandlerList handlers = new ParameterHandlerList();
		handlers.set(request, AttributeConstants.Source.REQUEST);
		parser = new InlineFunctionParser(manager, new DefaultInlineFunctionDatas(handlers));
	}

	@Test
	void defaultFunctionsAreChainedOnTheValueOfTheNotation() {
		// The surrounding spaces show that trim runs before toUpperCase in the chain.
		request.setParameter("name", new String[] { " bob " });

		assertEquals("Hello BOB!", parser.replaceInlineExpression("Hello [#request:name#].trim().toUpperCase()!"));
		// The text after the second '#' is used because the attribute is absent.
		assertEquals("guest", parser.replaceInlineExpression("[#request:missing#guest#]"));
	}

	@Test
	void qualifiedCallUsesTheNamedObject() {
		// substring(1) of "bob" drops the first character, giving "ob".
		assertEquals("ob", parser.replaceInlineExpression("[##bob#].rdeDefault.substring(1)"));
	}

	@Test
	void sqlMakeDateBuildsTheExpressionOfTheDatabaseType() {
		assertEquals("DATE_ADD(DATE_ADD(MAKEDATE(y, 1), INTERVAL (m)-1 MONTH), INTERVAL (d)-1 DAY)",
				parser.replaceInlineExpression("[##mysql#].sqlMakeDate('y', 'm', 'd', 'h')"));
	}

	@Test
	void failingFunctionLeavesTheValue() {
		// an unknown database type makes sqlMakeDate throw
		assertEquals("db2", parser.replaceInlineExpression("[##db2#].sqlMakeDate('y', 'm', 'd', 'h')"));
	}

	@Test
	void multiValueFunctionGetsAllValues() {
		// The expected 7 = 1 + 2 + 4 means the non-numeric "x" is skipped while every other value
		// is added.
		request.setParameter("n", new String[] { "1", "2", "x", "4" });

		assertEquals("7", parser.replaceInlineExpression("[#request:n#].sumParams()"));
	}

	@Test
	void unknownFunctionOrBadArgumentLeavesTheValue() {
		assertEquals("abc", parser.replaceInlineExpression("[##abc#].noSuchFunction()"));
		// A non-numeric argument where substring expects an index leaves the value unchanged
		// instead of failing.
		assertEquals("abc", parser.replaceInlineExpression("[##abc#].substring('x')"));
	}

	@Test
	void functionWithANotationAsArgumentIsParsedToItsEnd() {
		String call = "concat([#request:missing#x#])";

		// parseFunction returns the position after the call, so the ']' inside the nested notation
		// must not end the call early; the result equals the whole length.
		assertEquals(call.length(), parser.parseFunction(0, call));
	}

	@Test
	void handleFunctionsAppliesCallsToAPlainValue() {
		// The value and the call chain are passed separately: " a b " trims to "a b", then the
		// space is replaced by '-'.
		assertEquals("a-b", parser.handleFunctions(" a b ", "trim().replace(' ', '-')"));
	}
}
