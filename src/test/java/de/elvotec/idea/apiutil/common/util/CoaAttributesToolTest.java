package de.elvotec.idea.apiutil.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.utils.InterceptorServiceImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Copies attributes as the user API's copyCoaAttribute does.
 */
class CoaAttributesToolTest {

	@BeforeAll
	static void interceptors() {
		// The interceptor service is set once for the class, before any test creates attributes
		// through BAO.
		DAOBase.setInterceptorService(new InterceptorServiceImpl());
	}

	/** a destination whose path only begins the source path (not its parent) gets a copy, the source stays */
	@Test
	void copyToAPathThatBeginsTheSourcePathKeepsTheSource() {
		Attributes attributes = BAO.Attributes().newAttributes();
		CoaAttributesTool.setCoaAttribute(attributes, "profile.color2", "red");

		// "profile.color" is a string prefix of "profile.color2" but not its parent path, so the
		// copy must not treat the destination as an ancestor of the source.
		assertTrue(CoaAttributesTool.copyCoaAttribute(attributes, "profile.color2", "profile.color"));

		assertEquals("red", CoaAttributesTool.getCoaAttribute(attributes, "profile.color").getValue());
		// The source still holds its value, so the copy did not turn into a move.
		assertEquals("red", CoaAttributesTool.getCoaAttribute(attributes, "profile.color2").getValue());
	}
}
