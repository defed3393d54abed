/*
 * Tests DialogTokenUtils against a fresh DialogTokenData in each test, which holds a session's
 * tokens by frame name. They check that a frame's token is reused and validated, that an aged
 * token is replaced after the maximum age is shortened through reconfig, that LazyDialogToken
 * creates its frame's token on demand, and where appendDialogToken puts the txDialogToken
 * parameter. The maximum-age test resets the configuration to one that returns only defaults in
 * finally, because reconfig changes the setting for every later DialogTokenUtils call.
 */
package com.weldero.deliveryserver.security.dialogtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.util.discovery.AbstractServiceConfiguration;

import org.junit.jupiter.api.Test;

/**
 * The dialog tokens a session hands to its pages and checks on the way back.
 */
class DialogTokenUtilsTest {

	@Test
	void tokenOfTheSessionIsValidOthersAreNot() {
		DialogTokenData session = new DialogTokenData();
		DialogToken token = DialogTokenUtils.getValidDialogToken(session, "main");

		// A second request for the same frame returns the same instance, not a new token.
		assertSame(token, DialogTokenUtils.getValidDialogToken(session, "main"));
		assertTrue(DialogTokenUtils.isValid(session, token.getValue()));
		assertFalse(DialogTokenUtils.isValid(session, DialogTokenUtils.newDialogToken().getValue()));
		assertFalse(DialogTokenUtils.isValid(session, ""));
		// Validity is per session: the same value is unknown to another DialogTokenData.
		assertFalse(DialogTokenUtils.isValid(new DialogTokenData(), token.getValue()));
	}

	@Test
	void expiredTokenIsReplaced() {
		DialogTokenUtils.reconfig(new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				// Only the maxage key is overridden; every other key keeps its default.
				return "reddot.security.dialogtoken.maxage".equals(key) ? "60" : defaultValue;
			}
		});
		try {
			DialogTokenData session = new DialogTokenData();
			// The token is stamped 120000 ms in the past so that it counts as expired under the
			// maxage of 60.
			session.put("main", new DialogToken("old", System.currentTimeMillis() - 120000L));

			DialogToken token = DialogTokenUtils.getValidDialogToken(session, "main");
			assertNotEquals("old", token.getValue());
			// Replacing the token also drops the old value from the session.
			assertFalse(DialogTokenUtils.isValid(session, "old"));
		} finally {
			DialogTokenUtils.reconfig(new AbstractServiceConfiguration() {
				@Override
				public String getProperty(String key, String defaultValue) {
					return defaultValue;
				}
			});
		}
	}

	@Test
	void lazyTokenIsTheTokenOfItsFrame() {
		DialogTokenData session = new DialogTokenData();
		LazyDialogToken lazy = new LazyDialogToken(session, "preview");

		String value = lazy.getToken();
		// getToken creates the token of frame "preview" and stores it in the session under that
		// name.
		assertEquals(session.get("preview").getValue(), value);
		// Two frames of one session get different tokens.
		assertNotEquals(value, DialogTokenUtils.getValidDialogToken(session, "main").getValue());
	}

	@Test
	void appendsTheTokenBeforeTheAnchorOnce() {
		// The parameter follows the existing query with "&" and goes before the "#top" anchor.
		assertEquals("page?a=1&txDialogToken=abc#top", DialogTokenUtils.appendDialogToken("abc", "page?a=1#top"));
		// A null token gives DialogToken.PLACEHOLDER, joined with "?" because the URL has no query
		// yet.
		assertEquals("page?txDialogToken=" + DialogToken.PLACEHOLDER, DialogTokenUtils.appendDialogToken(null, "page"));
		// A URL that already carries txDialogToken comes back unchanged.
		assertEquals("page?txDialogToken=x", DialogTokenUtils.appendDialogToken("abc", "page?txDialogToken=x"));
	}
}
