package de.elvotec.idea.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The compare operators of attribute conditions (0 = holds, 1 = does not, -1 = unknown operator).
 */
class ParameterProcessorTest {

	private final ParameterProcessor processor = new ParameterProcessor();

	/**
	 * Builds the String arrays that getResult takes, and keeps the calls short.
	 */
	private static String[] values(String... v) {
		return v;
	}

	@Test
	void singleValueOperators() {
		// Operator 0 holds when the condition value is one entry of the comma list: admin in
		// "editor,admin".
		assertEquals(0, processor.getResult(values("editor,admin"), 0, values("admin")));
		assertEquals(0, processor.getResult(values("de"), 1, values("de")));
		// For equal values, operator 3 does not hold, while operator 1 does.
		assertEquals(1, processor.getResult(values("de"), 3, values("de")));
		// numbers compare as numbers (10 > 9), other text as text ("10" < "9")
		assertEquals(0, processor.getResult(values("10"), 4, values("9")));
		// "10a" is no number, so it is compared as text and is not greater than "9".
		assertEquals(1, processor.getResult(values("10a"), 4, values("9")));
		// an attribute without value is never greater or equal
		assertEquals(1, processor.getResult(null, 5, values("0")));
		assertEquals(-1, processor.getResult(values("x"), 99, values("x")));
	}

	@Test
	void multiValueOperatorsSplitTheConditionValue() {
		MapParameterHandler handler = new MapParameterHandler();
		handler.setParameter("groups", new String[] { "news", "shop" });
		de.elvotec.liveserver.parameterhandler.NameBean name = new de.elvotec.liveserver.parameterhandler.NameBean(
				de.elvotec.idea.bb.attr.AttributeConstants.Source.USER, "groups");

		// The condition value is split at ';' and blanks are trimmed, so " magazine" is read as
		// magazine.
		assertEquals(0, processor.getResult(handler, name, 8, "shop; magazine", null)); // containsany
		// magazine is not among the groups, so containsall fails.
		assertEquals(1, processor.getResult(handler, name, 9, "shop;magazine", null)); // containsall
		// Order does not matter: shop;news equals the values news, shop.
		assertEquals(0, processor.getResult(handler, name, 2, "shop;news", null)); // eqmulti
		assertEquals(1, processor.getResult(handler, name, 12, "shop;magazine", null)); // not containsany
		// a missing attribute takes the default value
		name = new de.elvotec.liveserver.parameterhandler.NameBean(de.elvotec.idea.bb.attr.AttributeConstants.Source.USER, "missing");
		// Operator 1 compares the default "guest" with "guest", so the condition holds.
		assertEquals(0, processor.getResult(handler, name, 1, "guest", "guest"));
	}
}
