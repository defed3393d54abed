package com.weldero.deliveryserver.virtualcontentgroup.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The virtual content groups of the SOAP content import: a group name starting with '#' names an
 * HTTP connector operation ('#Connector#Operation#param#value...'); a group name without connector
 * or operation is answered as incomplete and runs nothing.
 */
class VirtualContentGroupUtilsTest {

	@Test
	void onlyAGroupStartingWithHashIsAPublishRequest() {
		assertTrue(VirtualContentGroupUtils.checkPublishRequest("#crm#update"));
		assertFalse(VirtualContentGroupUtils.checkPublishRequest("news"));
		assertFalse(VirtualContentGroupUtils.checkPublishRequest(""));
	}

	@Test
	void incompleteGroupNameIsAnswered() throws Exception {
		// Null arguments are enough because the incomplete name is answered first, and the double
		// space is part of the message.
		assertEquals("group name is  incomplete: connector name is missing", VirtualContentGroupUtils.importContent(null, "#", null));
		assertEquals("group name is  incomplete: operation is missing", VirtualContentGroupUtils.importContent(null, "#crm", null));
	}
}
