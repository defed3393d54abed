/*
 * Checks PlaceholderTokenController on its own, without a running program. Request values come
 * from a MapParameterHandler registered in a ParameterHandlerList as the REQUEST source. The
 * controller also holds a current and a rendered session id. Only the INLINEFUNCTION handler is
 * registered, so the tests see both source placeholders that are resolved and placeholders that
 * are left as they are.
 */
package de.elvotec.liveserver.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctions;
import de.elvotec.liveserver.inlinefunction.InlineFunctionManager;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Resolving the placeholders of a rendered page, with the handlers registered as
 * PlaceholderTokenControllerFactory registers them.
 */
class PlaceholderTokenControllerTest {

	private MapParameterHandler request;
	private PlaceholderTokenController controller;

	@BeforeAll
	static void registerFunctions() {
		// Registered once for the class on the shared manager instance, so the function chains
		// used by every test can be resolved.
		InlineFunctionManager.getInstance().addObject("rdeDefault", new DefaultInlineFunctions(), true);
	}

	@BeforeEach
	void setUp() {
		request = new MapParameterHandler();
		ParameterHandlerList handlers = new ParameterHandlerList();
		handlers.set(request, AttributeConstants.Source.REQUEST);
		// The second and third arguments are the current and the rendered session id. Any
		// occurrence of OLD123 in the text is written as NEW456, as
		// renderedSessionIdIsReplacedByTheCurrentOne shows.
		controller = new PlaceholderTokenController(handlers, "NEW456", "OLD123", false, false);
		controller.addPlaceholderHandler(PlaceholderConstants.TokenType.INLINEFUNCTION, new InlineFunctionHandler());
	}

	private String replace(String text) {
		StringBuilder out = new StringBuilder();
		PlaceholderUtils.replace(controller, text, out);
		return out.toString();
	}

	@Test
	void sourcePlaceholderGivesValuesWithFunctionAndSeparator() {
		request.setParameter("name", new String[] { "a", "b" });

		// Each value of a multi-valued parameter goes through the function, and the results are
		// joined with the separator after the last #: a and b give A;B. The absent parameter
		// "other" falls back to the default "nobody".
		assertEquals("[A;B] [nobody]", replace("[#RDE-REQUEST:name#nobody#toUpperCase()#;/#] [#RDE-REQUEST:other#nobody/#]"));
	}

	@Test
	void renderedSessionIdIsReplacedByTheCurrentOne() {
		assertEquals("page.htm?sid=NEW456", replace("page.htm?sid=OLD123"));
	}

	@Test
	void inlineFunctionHandlerCopiesThePlaceholderContent() {
		assertEquals("x abc y", replace("x #RDE-INLINEFUNCTION:abc/# y"));
	}

	@Test
	void inlineFunctionHandlerAppliesGivenFunctionsToTheContent() throws Exception {
		// append takes the content from the controller rather than as an argument, so init is
		// first given the tokens of "abc".
		controller.init(PlaceholderUtils.getTokens(controller, "abc"));
		StringBuilder out = new StringBuilder();

		new InlineFunctionHandler().append(controller, out, "toUpperCase().concat('!')");

		assertEquals("ABC!", out.toString());
	}

	@Test
	void placeholderWithoutHandlerOrEndStaysAsItIs() {
		// No URL handler is registered here, so the URL placeholder is copied unchanged. A
		// placeholder with no "/#" end mark is copied unchanged too.
		assertEquals("#RDE-URL:page.htm/# #RDE-REQUEST:name", replace("#RDE-URL:page.htm/# #RDE-REQUEST:name"));
	}
}
