/*
 * Checks StringURN: its string form is a fixed prefix followed by the hex-encoded id, equality and
 * hash code follow the id, and a null id is refused.
 */
package de.elvotec.liveserver.urn.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.urn.api.InvalidURNException;

import org.junit.jupiter.api.Test;

/**
 * The string form of URNs and the rules of their identity.
 */
class StringURNTest {

	@Test
	void stringFormHasNamespaceTypeAndEncodedId() {
		// The id contains colons, a space and a slash, all characters that the encoding has to
		// hide.
		StringURN urn = new StringURN("tag:demo:a b/c");
		String text = urn.toString();

		assertTrue(text.startsWith("urn:reddot:string:"));
		String id = text.substring("urn:reddot:string:".length());
		// The encoded id contains no colon, so the colons of the prefix are the only separators in
		// the string form.
		assertEquals(-1, id.indexOf(':'));
		// Decoding the part after the prefix with BasicStringTool gives the original id back.
		assertEquals("tag:demo:a b/c", BasicStringTool.decodeFromHexHex(id));
	}

	@Test
	void urnsWithTheSameIdAreEqualAndLockThemselves() {
		StringURN urn = new StringURN("x");

		assertEquals(new StringURN("x"), urn);
		assertEquals(new StringURN("x").hashCode(), urn.hashCode());
		assertNotEquals(new StringURN("y"), urn);
		// A StringURN answers itself as its lock URN.
		assertSame(urn, urn.getLockURN());
	}

	@Test
	void urnWithoutIdIsInvalid() {
		// A null id throws InvalidURNException in the constructor.
		assertThrows(InvalidURNException.class, () -> new StringURN(null));
	}
}
