package de.elvotec.idea.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import de.elvotec.common.util.StringUtils;

/**
 * Keyed digests (HMAC-SHA256) of texts and their hex form.
 */
public class BasicDigestHandler {

	/** JDK name of the keyed digest algorithm. */
	public static final String HMAC_ALGORITHM = "HmacSHA256";

	/**
	 * @return the bytes as lower case hex digits, null for null
	 */
	public String convertBytesToString(byte[] bytes) {
		return StringUtils.convertBytesToString(bytes);
	}

	/**
	 * @return the keyed digest of the text (null counts as empty text and as empty key), or null if
	 *         the algorithm is not available
	 */
	public byte[] createHMacDigest(String aString, String aKey) {
		return createHMacDigest(HMAC_ALGORITHM, aString, aKey);
	}

	/**
	 * @return the keyed digest of the text with the given JDK algorithm name, or null if the
	 *         algorithm is not available
	 */
	protected byte[] createHMacDigest(String algorithm, String aString, String aKey) {
		try {
			// Both texts are taken as UTF-8, so the digest does not depend on the platform
			// charset. A null text or key gives the same digest as "".
			return new HMacDigestFactory().createHmacDigest(algorithm,
					(aString == null ? "" : aString).getBytes(StandardCharsets.UTF_8),
					(aKey == null ? "" : aKey).getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			// Callers must expect null here. The hex form then passes null on as well.
			return null;
		}
	}

	/**
	 * @return the keyed digest of the text in hex form
	 */
	public String createHMacDigestString(String aString, String aKey) {
		// HMAC-SHA256 yields 32 bytes, which gives 64 hex digits.
		return convertBytesToString(createHMacDigest(aString, aKey));
	}
}
