/*
 * Starts a named running program once for the class, then before each test builds an inline
 * function parser over a handler list that holds only a request attribute source, and checks the
 * rendered text of inline notations. "[##value#]" supplies a literal value, "[#request:x#]" reads
 * a request attribute, and the calls after the notation are applied to that value, optionally
 * through a registered name such as rdeHttp. Because the parser comes from
 * InlineFunctionUtils.createInlineFunctionParser, it relies on what the started program
 * registered, so the program must be running before setUp, which @BeforeAll ensures.
 */
package de.elvotec.liveserver.inlinefunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;

import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The inline functions the started program registers (InlineFunctionManagerExt, service
 * INLINEFUNCTIONMANAGER): the internal (rdeIntern), HTTP service (rdeHttp), pretty time
 * (rdePrettyTime) and library functions, called in inline notations as pages call them.
 */
class InlineFunctionManagerExtTest {

	/**
	 * Shared by all tests of the class: started before the first and stopped after the last.
	 */
	private static RunningProgram program;

	private MapParameterHandler request;
	private InlineFunctionParser parser;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("inline-function-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@BeforeEach
	void setUp() {
		// A fresh handler per test keeps attributes set in one test out of the others.
		request = new MapParameterHandler();
		ParameterHandlerList handlers = new ParameterHandlerList();
		// Registering the handler under REQUEST is what lets "[#request:...#]" notations resolve
		// against it.
		handlers.set(request, AttributeConstants.Source.REQUEST);
		// the datas hand themselves to functions that take them (evaluateExpression), as the variant cache does
		DefaultInlineFunctionDatas datas = new DefaultInlineFunctionDatas(handlers) {
			@Override
			public Collection<Object> getAdditionalParameters() {
				return Collections.<Object>singletonList(new InlineFunctionDatasWrapper(this));
			}
		};
		parser = InlineFunctionUtils.createInlineFunctionParser(datas);
	}

	@Test
	void internalFunctions() {
		// The zone part after '%' is dropped, leaving the bare address.
		assertEquals("fe80::1", parser.replaceInlineExpression("[##fe80::1%eth0#].rdeIntern.toTribesIp()"));
		assertEquals("application/pdf", parser.replaceInlineExpression("[##report.pdf#].filenameToMimetype()"));
		// a repeated facet goes altogether, the others come sorted
		assertEquals("facet:b: 2 facet:c: 3", parser.replaceInlineExpression("[##facet:c: 3 facet:a: 1 facet:b: 2 facet:a: 1#].normFacet()"));
		// Carriage returns are removed and the text trimmed so the check does not depend on line
		// separators; only the tail is compared, because whatever comes before the root element
		// must end with '>'.
		String pretty = parser.replaceInlineExpression("[##<a><b/></a>#].prettyPrint()").replace("\r", "").trim();
		assertTrue(pretty.endsWith("><a>\n  <b/>\n</a>"), pretty);
	}

	@Test
	void expressionIsEvaluatedOnTheAttributesOfThePage() {
		request.setParameter("age", "21");

		// The inner notation resolves first, so the expression evaluated is "21 GT 17".
		assertEquals("true", parser.replaceInlineExpression("[##[#request:age#] GT 17#].evaluateExpression()"));
		assertEquals("false", parser.replaceInlineExpression("[##[#request:age#] LT 17#].evaluateExpression()"));
		// A missing right operand gives "ERROR" as the value rather than failing the whole
		// replacement.
		assertEquals("ERROR", parser.replaceInlineExpression("[##[#request:age#] GT#].evaluateExpression()"));
	}

	@Test
	void httpServiceFunctions() {
		// The value "2=x" for b below shows that only the first '=' of a line separates key from
		// value.
		request.setParameter("props", "a=1\nb=2=x\n");

		assertEquals("2=x", parser.replaceInlineExpression("[#request:props#].rdeHttp.getValueFromPropertyList('b')"));
		// Both calls use the same input, and the test needs only the second id to be numerically
		// larger than the first.
		String first = parser.replaceInlineExpression("[##0#].nextCallId()");
		String second = parser.replaceInlineExpression("[##0#].nextCallId()");
		assertTrue(Integer.parseInt(second) > Integer.parseInt(first), first + " " + second);
	}

	@Test
	void libraryFunctionsRegisteredByName() {
		assertEquals("Abc", parser.replaceInlineExpression("[##abc#].rdeApacheCommonStringUtils.capitalize()"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", parser.replaceInlineExpression("[##abc#].rdeApacheCommonDigestUtils.md5Hex()"));
		assertEquals("&lt;b&gt;", parser.replaceInlineExpression("[##<b>#].rdeEsapi.encodeForHTML()"));
		// a login without mapping to the community server stays as it is
		assertEquals("jdoe", parser.replaceInlineExpression("[##jdoe#].rdeVignette.mapDsToVignetteUser()"));
	}

	@Test
	void prettyTimeTellsTheTimeRelativeToNow() {
		// Three hours back in milliseconds, 3 * 3600 * 1000 = 10,800,000; the long literal keeps
		// the product in long arithmetic.
		request.setParameter("time", Long.toString(System.currentTimeMillis() - 3 * 3600 * 1000L));

		// The argument 'en' selects the language of the relative phrase.
		assertEquals("3 hours ago", parser.replaceInlineExpression("[#request:time#].rdePrettyTime.prettyFormat('en')"));
	}
}
