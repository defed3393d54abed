package de.elvotec.common.util;

import de.elvotec.idea.util.BasicStringTool;

/**
 * String helpers: those of {@link BasicStringTool} and a few more.
 */
public class StringUtils extends BasicStringTool {

	public StringUtils() {
	}

	/**
	 * @return the value, or the default if the value is null or empty
	 */
	public static String defaultIfEmpty(String value, String defaultValue) {
		return isEmptyString(value) ? defaultValue : value;
	}

	public static boolean isEmpty(String value) {
		return isEmptyString(value);
	}

	/**
	 * @return the part after the first occurrence of the separator, or "" if it does not occur
	 */
	public static String substringAfter(String value, String separator) {
		if (value == null || separator == null) {
			// A null value or separator returns the value unchanged, not "".
			return value;
		}
		int index = value.indexOf(separator);
		return index < 0 ? "" : value.substring(index + separator.length());
	}

	/**
	 * @return the part after the last occurrence of the separator, or the whole value
	 */
	public static String lastToken(String value, char separator) {
		if (value == null) {
			return null;
		}
		// lastIndexOf gives -1 when the separator is absent, so +1 yields the whole value.
		return value.substring(value.lastIndexOf(separator) + 1);
	}

	/**
	 * @return the value without any whitespace
	 */
	public static String getNOWHITESPACE(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the bytes as lower case hex digits
	 */
	public static String convertBytesToString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// High nibble first; the & 0xF removes sign extension. Byte -1 (0xFF) gives "ff", 10
			// gives "0a".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
