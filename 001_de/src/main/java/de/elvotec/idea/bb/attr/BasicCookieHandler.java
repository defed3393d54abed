package de.elvotec.idea.bb.attr;

import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DigestHandler;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * Base of the cookie handler: cookie signing settings, the accepted value of a cookie and reading
 * the cookies of a URL response.
 */
public abstract class BasicCookieHandler {

	/** prefix of a signed cookie value */
	static final String SIGNED_PREFIX = "rde1601cookie";

	private static volatile BasicCookieHandler instance;

	/**
	 * On by default, so unsigned cookie values are refused until signing is turned off.
	 */
	private static volatile boolean cookieSign = true;

	private static volatile String cookieValueDigestSeed;

	private static volatile String cookieValueDigestSeedPre1601;

	protected BasicCookieHandler() {
		// Each new handler replaces the shared instance, so the one constructed last is returned
		// by getInstance.
		instance = this;
	}

	/**
	 * @return the handler created last (the cookie handler service), null before it starts
	 */
	public static BasicCookieHandler getInstance() {
		return instance;
	}

	public static boolean isCookieSign() {
		return cookieSign;
	}

	public static void setCookieSign(boolean sign) {
		cookieSign = sign;
	}

	public static String getCookieValueDigestSeed() {
		return cookieValueDigestSeed;
	}

	public static void setCookieValueDigestSeed(String seed) {
		cookieValueDigestSeed = seed;
	}

	/**
	 * @return the seed of the digest of cookie values signed by versions before 16.0.1
	 */
	public static String getCookieValueDigestSeedPre1601() {
		return cookieValueDigestSeedPre1601;
	}

	/**
	 * Sets the seed of the digest of cookie values signed by versions before 16.0.1 (set from the
	 * license of the server).
	 */
	public static void setCookieValueDigestSeedPre1601(String seed) {
		cookieValueDigestSeedPre1601 = seed;
	}

	public static String getAcceptedValue(Cookie cookie, DigestHandler dh) {
		return getAcceptedValue(cookie.getValue(), dh);
	}

	/**
	 * @return the value of the cookie: a signed value (as CookieHandler writes it: prefix, keyed
	 *         digest of the value, value with the characters outside the allowed ones encoded with
	 *         '.') when its digest is right, else null; an unsigned value as it is when signing is
	 *         off, null when signing is on
	 */
	public static String getAcceptedValue(String value, DigestHandler dh) {
		if (value == null) {
			return null;
		}
		if (value.startsWith(SIGNED_PREFIX)) {
			// Without a digest handler a new one is made for this call.
			return getSignedValue(value.substring(SIGNED_PREFIX.length()), dh == null ? DigestHandler.newInstance() : dh);
		}
		return cookieSign ? null : value;
	}

	/**
	 * @param signed the signed value without its prefix: digest followed by the encoded value
	 * @return the value if the digest fits it, null otherwise
	 */
	private static String getSignedValue(String signed, DigestHandler dh) {
		String seed = getCookieValueDigestSeed();
		// the digests of one algorithm all have the same length
		String emptyDigest = dh.createHMacDigestString(DigestHandler.Algorithm.DEFAULT, "", seed);
		// A value shorter than one digest is refused here, before the substring calls below could
		// fail.
		if (emptyDigest == null || signed.length() < emptyDigest.length()) {
			return null;
		}
		String digest = signed.substring(0, emptyDigest.length());
		// The digest is checked against the decoded value, so the HMAC covers the value as
		// returned, not its '.'-encoded form.
		String result = BasicStringTool.decodeFromHexHex(signed.substring(emptyDigest.length()), '.');
		String expected = dh.createHMacDigestString(DigestHandler.Algorithm.DEFAULT, result, seed);
		// MessageDigest.isEqual does not stop at the first differing byte.
		boolean valid = expected != null
				&& MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), digest.getBytes(StandardCharsets.UTF_8));
		return valid ? result : null;
	}

	/**
	 * Puts name and value of every Set-Cookie header of the response into the map.
	 */
	public static void readCookiesToMap(URLConnection connection, Map<String, String> cookieInfo) {
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			// Header names are matched without case; HttpURLConnection reports its status line
			// under the null key.
			if (header.getKey() == null || !"set-cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String cookie : header.getValue()) {
				// Only the pair before the first ';' is kept, e.g. "id=42; Path=/" puts id -> 42
				// and drops Path.
				String pair = cookie.split(";", 2)[0];
				int eq = pair.indexOf('=');
				// A pair without '=' or with an empty name is skipped; a later cookie of the same
				// name replaces an earlier one.
				if (eq > 0) {
					cookieInfo.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
	}
}
