package de.elvotec.idea.reflect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Measures object graphs.
 */
class IntrospectorTest {

	/** a string built at run time is counted; only strings of the pool are skipped */
	@Test
	void builtStringIsCounted() {
		String built = new StringBuilder("plain").append(" text").toString();
		assertTrue(new Introspector(60000).sizeOf(built) > 0);
	}
}
