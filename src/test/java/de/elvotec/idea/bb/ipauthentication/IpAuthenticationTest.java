/*
 * Checks IpAuthentication on its own, without a started program. It is built with the host's
 * address, addMask answers whether a mask was accepted, and authenticate checks an address against
 * the accepted masks.
 */
package de.elvotec.idea.bb.ipauthentication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The IP masks that guard iolets and weblets (settings ipmask.iolet.&lt;alias&gt;N and
 * ipmask.weblet.&lt;alias&gt;N of the IP authentication service).
 */
class IpAuthenticationTest {

	@Test
	void withoutMasksEveryAddressPasses() {
		// The constructor argument is the host's own address.
		IpAuthentication authentication = new IpAuthentication("10.0.0.1");
		assertTrue(authentication.authenticate("192.168.7.9"));
	}

	@Test
	void addressMustMatchEachTokenOfOneMask() {
		IpAuthentication authentication = new IpAuthentication("10.0.0.1");
		// Tokens are exact numbers, * or an inclusive range: 15 is within 10-20, 21 is not.
		assertTrue(authentication.addMask("192.168.*.10-20"));
		assertTrue(authentication.authenticate("192.168.5.15"));
		assertFalse(authentication.authenticate("192.168.5.21"));
		// The second token, 169, differs from 168.
		assertFalse(authentication.authenticate("192.169.5.15"));
		// the host itself always passes
		assertTrue(authentication.authenticate("10.0.0.1"));
	}

	@Test
	void anyOfSeveralMasksLetsTheAddressPass() {
		IpAuthentication authentication = new IpAuthentication("10.0.0.1");
		authentication.addMask("127.0.0.1");
		authentication.addMask("172.16-31.*.*");
		assertTrue(authentication.authenticate("172.20.1.2"));
		assertTrue(authentication.authenticate("127.0.0.1"));
		assertFalse(authentication.authenticate("172.32.1.2"));
	}

	@Test
	void maskWithoutFourTokensIsRefusedAndAddressWithoutFourTokensFails() {
		IpAuthentication authentication = new IpAuthentication("10.0.0.1");
		// A mask of three tokens is refused, and addMask answers false.
		assertFalse(authentication.addMask("192.168.*"));
		authentication.addMask("*.*.*.*");
		// Even the match-everything mask rejects the IPv6 loopback and null, because neither
		// splits into four tokens.
		assertFalse(authentication.authenticate("::1"));
		assertFalse(authentication.authenticate(null));
	}
}
