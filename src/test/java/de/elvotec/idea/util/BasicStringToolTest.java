/*
 * Checks string helpers: yes/no setting flags, hex escaping and its reverse, insertion of
 * extracted sections at numbered markers, bracket matching, and reading a session id from a path.
 */
package de.elvotec.idea.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The string rules the settings and cookies rest on.
 */
class BasicStringToolTest {

	@Test
	void settingFlagsAreThreeValued() {
		// Surrounding spaces and upper case do not stop a word from counting as positive.
		assertTrue(BasicStringTool.isPositive(" Yes "));
		assertTrue(BasicStringTool.isNegative("off"));
		// neither positive nor negative: a switch that is on unless negative stays on
		assertFalse(BasicStringTool.isPositive("maybe"));
		assertFalse(BasicStringTool.isNegative("maybe"));
		// A null flag is not negative, so a switch that is on unless negative stays on when the
		// setting is unset.
		assertFalse(BasicStringTool.isNegative(null));
	}

	@Test
	void hexHexEncodingRoundTripsAndEncodesTheEscape() {
		String encoded = BasicStringTool.encodeToHexHex("a%b\u20ac", null, '%', false);
		// Each character becomes the escape plus its code in hex, and the escape itself is encoded
		// too. A code too wide for two digits gets a u and four digits.
		assertEquals("%61%25%62%u20AC", encoded);
		assertEquals("a%b\u20ac", BasicStringTool.decodeFromHexHex(encoded));
		// an escape that is no hex sequence stays as it is
		assertEquals("100%zz", BasicStringTool.decodeFromHexHex("100%zz"));
	}

	@Test
	void extractMarkerWithoutEndIsKeptAsItIs() {
		String inserted = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> new StringTool("a rde-node-extract-0; b rde-node-extract-1").insertCADATASections(List.of("x", "y")));
		// Marker 0 and its semicolon become x. Marker 1 has no semicolon after it, so it stays as
		// it is and y is not used.
		assertEquals("a x b rde-node-extract-1", inserted);
	}

	@Test
	void openBracketWithoutCloseMatchesItself() {
		// A bracket that is never closed is taken literally.
		assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new StringTool("[abcd").matches("[abcd")));
	}

	@Test
	void sessionIdAtTheEndOfTheTextIsKeptWhole() {
		// With no character after the id, the id still runs to the end of the text.
		assertEquals("SID-0A1B2C3D", StringTool.getSidFromString("/cps/rde/xchg/SID-0A1B2C3D"));
	}
}
