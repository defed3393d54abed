package de.elvotec.common.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for URLs: encoding and decoding of query parts, building and parsing query strings
 * and cleaning HTTP header names and values.
 */
public class URIHelper {

	protected URIHelper() {
	}

	/**
	 * @return the text URL-encoded as UTF-8 ("" for null)
	 */
	public static String encode(String text) {
		return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/**
	 * @return the text URL-encoded in the encoding ("" for null)
	 * @throws UnsupportedEncodingException if the encoding is not supported
	 */
	public static String encode(String text, String encoding) throws UnsupportedEncodingException {
		// A null encoding means UTF-8.
		return text == null ? "" : URLEncoder.encode(text, encoding == null ? "UTF-8" : encoding);
	}

	/**
	 * @return the URL-encoded text decoded as UTF-8; malformed escapes are kept as they are
	 */
	public static String decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			// URLDecoder rejects a malformed '%' escape. The manual decoding below keeps such an
			// escape as literal text.
			ByteBuffer bytes = decodeToByteBuffer(text);
			return new String(bytes.array(), 0, bytes.limit(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * @return the URL-encoded text decoded in the encoding; malformed escapes are kept as they are
	 * @throws UnsupportedEncodingException if the encoding is not supported
	 */
	public static String decode(String text, String encoding) throws UnsupportedEncodingException {
		if (text == null) {
			return null;
		}
		String enc = encoding == null ? "UTF-8" : encoding;
		try {
			return URLDecoder.decode(text, enc);
		} catch (IllegalArgumentException ex) {
			ByteBuffer bytes = decodeToByteBuffer(text);
			return new String(bytes.array(), 0, bytes.limit(), enc);
		}
	}

	/**
	 * @return the bytes of the URL-encoded text ("%HH" escapes and '+' for blanks decoded;
	 *         malformed escapes kept)
	 */
	public static ByteBuffer decodeToByteBuffer(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// i + 3 <= length ensures two characters follow the '%'. A trailing "%4" is kept as it
			// stands.
			if (c == '%' && i + 3 <= text.length()) {
				int high = Character.digit(text.charAt(i + 1), 16);
				int low = Character.digit(text.charAt(i + 2), 16);
				if (high >= 0 && low >= 0) {
					// Example: "%41" gives 4 * 16 + 1 = 65.
					out.write(high * 16 + low);
					i += 3;
					continue;
				}
			}
			if (c == '+') {
				out.write(' ');
			} else {
				// Other characters are written as their UTF-8 bytes, so escaped and literal parts
				// end up in one byte sequence.
				byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(bytes, 0, bytes.length);
			}
			i++;
		}
		byte[] bytes = out.toByteArray();
		// The array holds exactly the content, so array() with limit() in decode covers all bytes.
		return ByteBuffer.wrap(bytes, 0, bytes.length);
	}

	/**
	 * @param parameters pairs {name, value}
	 * @return "name=value&amp;..." with names and values encoded
	 */
	public static String stringArrayToQueryString(String[][] parameters) {
		StringBuilder sb = new StringBuilder();
		if (parameters != null) {
			for (String[] pair : parameters) {
				// Null or empty pairs and null names are skipped. A pair holding only a name gets
				// the value "".
				if (pair == null || pair.length == 0 || pair[0] == null) {
					continue;
				}
				appendPair(sb, pair[0], pair.length > 1 ? pair[1] : "");
			}
		}
		return sb.toString();
	}

	/**
	 * @param parameters names and values in turn: name, value, name, value, ...
	 * @return "name=value&amp;..." with names and values encoded
	 */
	public static String stringArrayToQueryString(String[] parameters) {
		StringBuilder sb = new StringBuilder();
		if (parameters != null) {
			// A trailing name without a value is dropped.
			for (int i = 0; i + 1 < parameters.length; i += 2) {
				if (parameters[i] != null) {
					appendPair(sb, parameters[i], parameters[i + 1] == null ? "" : parameters[i + 1]);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * @return the pairs of both arrays
	 */
	public static String[][] concat(String[][] first, String[][] second) {
		List<String[]> result = new ArrayList<>();
		if (first != null) {
			result.addAll(java.util.Arrays.asList(first));
		}
		if (second != null) {
			result.addAll(java.util.Arrays.asList(second));
		}
		// Only the outer array is new. The pair arrays are shared with the inputs.
		return result.toArray(new String[0][]);
	}

	/**
	 * @param parameters names with a value each (a String[] value gives the name once per
	 *                   value)
	 * @return the encoded query string
	 */
	public static String mapToQueryString(Map<String, ? extends Object> parameters) {
		StringBuilder sb = new StringBuilder();
		mapToQueryString(sb, parameters);
		return sb.toString();
	}

	/**
	 * Appends the parameters as encoded query string ("&amp;" before each pair if the builder is
	 * not empty).
	 */
	public static void mapToQueryString(StringBuilder sb, Map<String, ? extends Object> parameters) {
		if (parameters == null) {
			return;
		}
		for (Map.Entry<String, ? extends Object> entry : parameters.entrySet()) {
			Object value = entry.getValue();
			// Only Object[] values repeat the name. A primitive array is appended through its
			// toString().
			if (value instanceof Object[]) {
				for (Object v : (Object[]) value) {
					appendPair(sb, entry.getKey(), v == null ? "" : v.toString());
				}
			} else {
				appendPair(sb, entry.getKey(), value == null ? "" : value.toString());
			}
		}
	}

	/**
	 * @return the encoded query string of all values of the map
	 */
	public static String mapToQueryString(MultiStringValueMap parameters) {
		// A null argument throws NullPointerException here, unlike the Map overloads, which accept
		// null.
		return mapToQueryString(parameters.getParameters());
	}

	private static void appendPair(StringBuilder sb, String name, String value) {
		// No '&' is added after '?' or '&', so pairs can be appended directly to "url?" or to a
		// query ending in '&'.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '?' && sb.charAt(sb.length() - 1) != '&') {
			sb.append('&');
		}
		sb.append(encode(name)).append('=').append(encode(value));
	}

	/**
	 * @return the parameters of the query string (a leading '?' is skipped), decoded as UTF-8
	 */
	public static Map<String, String[]> queryStringToMap(String query) {
		Map<String, List<String>> lists = new LinkedHashMap<>();
		if (query != null) {
			String q = query.startsWith("?") ? query.substring(1) : query;
			// split drops trailing empty strings. Empty pairs from "a=1&&b=2" are skipped below.
			for (String pair : q.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				// Splits at the first '=': "a=b=c" gives name "a" with value "b=c". Without '=',
				// the value is "".
				int index = pair.indexOf('=');
				String name = decode(index < 0 ? pair : pair.substring(0, index));
				String value = index < 0 ? "" : decode(pair.substring(index + 1));
				// A repeated name collects its values in order: "a=1&a=2" gives a with {"1", "2"}.
				lists.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
		Map<String, String[]> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : lists.entrySet()) {
			result.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
		return result;
	}

	/**
	 * @return the header name without characters that may not stand in one (controls, blanks,
	 *         separators)
	 */
	public static String validateHeaderName(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Keeps visible ASCII (33 to 126) except the listed separators, as HTTP token
			// characters.
			if (c > 32 && c < 127 && "()<>@,;:\\\"/[]?={}".indexOf(c) < 0) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the header value without line breaks and other control characters (but tab)
	 */
	public static String validateHeaderValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Removes CR and LF, so a value cannot start another header line. Characters from 128
			// up are kept.
			if (c == '\t' || (c >= 32 && c != 127)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
