package de.elvotec.idea.bb.pam;

import java.security.SecureRandom;

/**
 * Helpers for unique identifiers.
 */
public final class GUIDUtils {

	/**
	 * Created once when the class loads and reused for every call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private GUIDUtils() {
	}

	/**
	 * @return the random generator for identifiers (shared, thread safe)
	 */
	public static SecureRandom getRandomGenerator() {
		return RANDOM;
	}
}
