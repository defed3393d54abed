/*
 * Checks the update helpers of MapParameterHandler, the UnmodifiableParameterHandler wrapper and
 * ElementParameterHandler over a parsed DOM, all in memory without a running program.
 */
package de.elvotec.idea.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The update rules of parameter handlers and the read-only wrapper.
 */
class ParameterHandlersTest {

	@Test
	void updateOperationsOnValueLists() {
		MapParameterHandler handler = new MapParameterHandler();
		handler.setParameter("visits", "41");
		// increaseParameter parses "41", adds 1 and both stores and returns the sum as text, here
		// "42".
		assertEquals("42", handler.increaseParameter("visits", 1));
		// a missing value counts from 0
		assertEquals("-2", handler.increaseParameter("debt", -2));
		// writing behind the end fills the gap with empty values
		handler.setParameter("slots", "c", 2);
		assertArrayEquals(new String[] { "", "", "c" }, handler.getParameterValues("slots"));
		// With false as the last argument, adding "news" a second time leaves a single copy in the
		// list.
		handler.addParameter("tags", "news", false);
		handler.addParameter("tags", "news", false);
		assertArrayEquals(new String[] { "news" }, handler.getParameterValues("tags"));
	}

	@Test
	void unmodifiableHandlerReadsThroughAndRefusesWrites() {
		MapParameterHandler registry = new MapParameterHandler();
		registry.setParameter("reddot.idea.logging.default", "Debug");
		// The wrapper reads through to the wrapped map, reports the key as read-only and throws
		// UnsupportedOperationException on a write.
		UnmodifiableParameterHandler readOnly = new UnmodifiableParameterHandler(registry);
		assertEquals("Debug", readOnly.getParameter("reddot.idea.logging.default"));
		assertTrue(readOnly.isReadOnlyFlag("reddot.idea.logging.default"));
		assertThrows(UnsupportedOperationException.class, () -> readOnly.setParameter("x", "1"));
	}

	@Test
	void elementHandlerSkipsTextBesideChildElements() {
		// The text node "text" is not counted, so the root's children are just b and c, named by
		// index "0" and "1".
		ElementParameterHandler handler = new ElementParameterHandler(DOMHelper.parse("<a>text<b/><c/></a>").getDocumentElement());
		assertTrue(handler.hasChildren(""));
		assertEquals(List.of("0", "1"), handler.getChildren(""));
	}
}
