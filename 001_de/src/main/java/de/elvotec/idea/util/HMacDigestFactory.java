package de.elvotec.idea.util;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds keyed digests (HMAC) with the algorithms of the JDK.
 */
public class HMacDigestFactory {

	/** Algorithm of the keyed digests of the former password scheme. */
	public static final String OLD_ALGORITHM = "HmacMD5";

	/**
	 * @return the keyed digest of the data with the given JDK algorithm name (e.g. "HmacSHA256")
	 */
	public byte[] createHmacDigest(String algorithm, byte[] data, byte[] key) throws GeneralSecurityException {
		// Mac instances are stateful and not shared, so a new one per call keeps this method
		// usable from several threads. An unknown algorithm name throws NoSuchAlgorithmException.
		Mac mac = Mac.getInstance(algorithm);
		// An empty key is not accepted by SecretKeySpec; one zero byte keys the same as no key.
		mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, algorithm));
		return mac.doFinal(data);
	}

	/**
	 * @return the keyed digest of the former password scheme
	 */
	public byte[] createHmacDigestOld(byte[] data, byte[] key) throws GeneralSecurityException {
		// Kept for digests made with the former scheme.
		return createHmacDigest(OLD_ALGORITHM, data, key);
	}
}
