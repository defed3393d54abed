package de.elvotec.idea.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/**
 * The password and transport digests.
 */
class DigestHandlerTest {

	@Test
	void passwordDigestOfTheCurrentSchemeIsTheOneThePasswordCheckBuilds() {
		// Algorithm.DEFAULT and the two-argument form have to give the same digest, or stored
		// passwords stop matching.
		DigestHandler dh = DigestHandler.newInstance();
		// a password stored with Algorithm.DEFAULT (user administration) is compared by
		// checkUserPassword with createDigestString(pwd, login)
		String stored = dh.createDigestString(DigestHandler.Algorithm.DEFAULT, "secret", "jdoe");
		assertEquals(stored, dh.createDigestString("secret", "jdoe"));
		// the login keys the digest, so the same password of another user differs
		assertNotEquals(stored, dh.createDigestString(DigestHandler.Algorithm.DEFAULT, "secret", "jsmith"));
		// A stored digest of this scheme is 64 characters long.
		assertEquals(64, stored.length());
	}

	@Test
	void sha256DigestOfTextAndSeed() {
		// SHA-256("abc") with an empty seed
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				DigestHandler.createSHA256Digest("abc", null));
		// The seed changes the digest, so the same text with another seed never compares equal.
		assertNotEquals(DigestHandler.createSHA256Digest("abc", "seed"), DigestHandler.createSHA256Digest("abc", null));
	}
}
