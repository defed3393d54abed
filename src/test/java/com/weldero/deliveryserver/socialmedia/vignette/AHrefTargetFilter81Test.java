package com.weldero.deliveryserver.socialmedia.vignette;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The response filter of the community (8.1) portlet pages removes their control button lists.
 */
class AHrefTargetFilter81Test {

	@Test
	void bothControlButtonListsAreRemoved() {
		String page = "<p>a</p><ul class=\"otsc-control-buttons\"><li>edit</li></ul><p>b</p>"
				+ "<ul class=\"otsc-social-management-controls\"><li>manage</li></ul><p>c</p>";

		// Both whole lists are removed and the text between them is kept; the other two arguments
		// may be null here.
		assertEquals("<p>a</p><p>b</p><p>c</p>", new AHrefTargetFilter81().filter(page, null, null));
	}
}
