package de.elvotec.liveserver.importdynament.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.elvotec.liveserver.urn.model.StringURN;

import org.junit.jupiter.api.Test;

/**
 * The URN of a remote object of an import dynament, under which the import locks the object: its
 * unique parameters in any order, the language variant left out as the remote object handler asks.
 */
class RemoteObjectActionImplTest {

	/**
	 * The third argument marks a parameter as unique. The title is not unique and so never appears
	 * in the URN.
	 */
	private static RemoteObjectActionImpl action(String languageVariant, boolean reversed) {
		RemoteObjectActionImpl result = new RemoteObjectActionImpl();
		if (reversed) {
			result.addParameter("type", "event", true);
			result.addParameter("extObjId", "4711", true);
		} else {
			result.addParameter("extObjId", "4711", true);
			result.addParameter("type", "event", true);
		}
		result.addParameter("title", "Fair " + languageVariant, false);
		result.addParameter("languageVariant", languageVariant, true);
		return result;
	}

	@Test
	void sameObjectGetsTheSameUrnWhateverTheOrderAndLanguageVariant() {
		String[] excluded = { "languageVariant" };

		// The unique parameters come sorted by name, extObjId before type, whatever order they
		// were added in. The excluded languageVariant is left out.
		assertEquals(new StringURN("remoteobject/news/all/extObjId=4711/type=event"), action("de", false).createUrn("news", "all", excluded));
		assertEquals(action("de", false).createUrn("news", "all", excluded), action("en", true).createUrn("news", "all", excluded));
		// With null as the exclusions the language variant is part of the URN, so de and en
		// differ.
		assertNotEquals(action("de", false).createUrn("news", "all", null), action("en", false).createUrn("news", "all", null));
	}
}
