package de.elvotec.idea.util;

import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Basic string helpers used all over the program: emptiness and flag tests, number parsing with
 * defaults, replacing, hex encoding of reserved characters, XML escaping and tokenizing.
 */
public class BasicStringTool {

	/**
	 * Characters that may not stand in a name of the live server (file or attribute name part):
	 * control characters, '%', '/', '\\', ':', '?', '#', '&', ';' and '='.
	 */
	public static final BitSet LIVESERVER_RESERVEDCHARACTERS = new BitSet();

	/**
	 * The {@link #LIVESERVER_RESERVEDCHARACTERS} plus '.', the separator of attribute paths, and
	 * the characters that are not allowed in file names ('<', '>', '"', '*', '|', ' ').
	 */
	public static final BitSet ATTRIBUTENAMEPART_RESERVEDCHARACTERS;

	/** Default escape character of {@link #encodeToHexHex(String)}. */
	public static final char HEXHEX_ESCAPE = '%';

	/**
	 * Upper-case digits: '/' is written as "%2F".
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Volatile, so a change made by one thread is seen by all others.
	 */
	private static volatile boolean defaultEscapeIllegalXmlChars;

	/**
	 * Volatile, and it is only ever replaced as a whole. Readers therefore always iterate one
	 * complete array.
	 */
	private static volatile String[] filteredStrings = { "password", "passwd", "pwd", "secret" };

	static {
		// The end index is exclusive, so this sets 0 to 31, the control characters. Space (32) is
		// reserved only in the attribute set below.
		LIVESERVER_RESERVEDCHARACTERS.set(0, ' ');
		for (char c : "%/\\:?#&;=".toCharArray()) {
			LIVESERVER_RESERVEDCHARACTERS.set(c);
		}
		// The clone keeps the additions below out of the live server set. The live server set must
		// be filled before this line.
		ATTRIBUTENAMEPART_RESERVEDCHARACTERS = (BitSet) LIVESERVER_RESERVEDCHARACTERS.clone();
		for (char c : ".<>\"*| ".toCharArray()) {
			ATTRIBUTENAMEPART_RESERVEDCHARACTERS.set(c);
		}
	}

	/** The text of an instance (see {@link StringTool}). */
	protected String value;
	/** The wildcard pattern while matching. */
	protected String pattern;
	protected int patternLength;
	protected int valueLength;

	public BasicStringTool() {
	}

	public BasicStringTool(String value) {
		this.value = value;
	}

	/**
	 * Time units in milliseconds.
	 */
	public enum Times {
		/**
		 * For example, DAY is 24 × 60 × 60 × 1000 = 86,400,000 ms.
		 */
		SEC(1000L), MIN(60L * 1000L), HOUR(60L * 60L * 1000L), DAY(24L * 60L * 60L * 1000L);

		private final long value;

		Times(long value) {
			this.value = value;
		}

		/**
		 * @return the unit in milliseconds
		 */
		public long getValue() {
			return value;
		}
	}

	/**
	 * @return the text of the first element of the name in the value of this instance (between
	 *         its start and end tag), or null
	 * @param withTags true to include the start and end tag
	 */
	public String getTagValue(String tagName, boolean withTags) {
		return getTagValue(tagName, withTags, false);
	}

	/**
	 * @param withTags   true to include the start and end tag
	 * @param ignoreCase true to find the tag name in any case
	 * @return the text of the first element of the name, or null
	 */
	public String getTagValue(String tagName, boolean withTags, boolean ignoreCase) {
		if (value == null || tagName == null) {
			return null;
		}
		TagHandler handler = new TagHandler();
		handler.setContent(value);
		while (handler.nextStartTag(tagName)) {
			// When case matters, a found start tag whose name is not exactly tagName is skipped,
			// and the search goes on.
			if (!ignoreCase && !tagName.equals(handler.getTagName())) {
				continue;
			}
			int start = handler.getStartPositionTag();
			if (handler.getEndTag()) {
				return withTags ? value.substring(start, handler.getEndPositionEndTag()) : handler.getTagValue();
			}
			// The first matching start tag without an end tag ends the search with null; later
			// occurrences are not tried.
			return null;
		}
		return null;
	}

	/**
	 * @return the parts of parameter names whose values are masked (lower case)
	 */
	public static java.util.Collection<String> getFilterStrings() {
		// A fixed-size view of the array current at the call. A later readConfig replaces the
		// array, not this view.
		return Arrays.asList(filteredStrings);
	}

	/**
	 * Reads the settings: "reddot.logging.filteredstrings" (comma separated parts of parameter
	 * names whose values are masked in logs).
	 */
	public static void config(ServiceConfigContext context) {
		readConfig(context);
	}

	public static void reconfig(ServiceConfiguration context) {
		readConfig(context);
	}

	private static void readConfig(ServiceConfiguration context) {
		// The default equals the field's initial value, so a missing property changes nothing.
		String value = context.getProperty("reddot.logging.filteredstrings", "password,passwd,pwd,secret");
		List<String> list = new ArrayList<>();
		for (String part : tokenize(value, ",")) {
			if (!part.trim().isEmpty()) {
				// Lower-cased in the English locale, as isFilteredString does with names, so the
				// result does not depend on the default locale (in a Turkish locale, 'I' would not
				// become 'i').
				list.add(part.trim().toLowerCase(Locale.ENGLISH));
			}
		}
		// One write of a new array, so concurrent readers see either the old list or the new one,
		// never a mix.
		filteredStrings = list.toArray(new String[0]);
	}

	/**
	 * @return true if the name (of a parameter) holds a part whose value must not be shown
	 */
	public static boolean isFilteredString(String name) {
		if (name == null) {
			return false;
		}
		String lower = name.toLowerCase(Locale.ENGLISH);
		for (String filtered : filteredStrings) {
			// This is a substring match: "db.Passwd" and "userPasswordHint" are both masked.
			if (lower.contains(filtered)) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- tests

	public static boolean isEmptyString(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * @return true for "true", "yes", "on", "1", "y", "j", "ja" (any case, trimmed)
	 */
	public static boolean isPositive(Object value) {
		if (value == null) {
			return false;
		}
		// Any object counts by its toString(), so Boolean.TRUE is positive. Everything else, ""
		// included, is false.
		String v = value.toString().trim().toLowerCase(Locale.ENGLISH);
		return "true".equals(v) || "yes".equals(v) || "on".equals(v) || "1".equals(v) || "y".equals(v) || "j".equals(v) || "ja".equals(v);
	}

	/**
	 * @return true for "false", "no", "off", "0", "n", "nein" (any case, trimmed)
	 */
	public static boolean isNegative(Object value) {
		if (value == null) {
			return false;
		}
		String v = value.toString().trim().toLowerCase(Locale.ENGLISH);
		// Not the inverse of isPositive: "maybe" is neither positive nor negative.
		return "false".equals(v) || "no".equals(v) || "off".equals(v) || "0".equals(v) || "n".equals(v) || "nein".equals(v);
	}

	public static boolean toBoolean(Object value) {
		// Unknown text and null are false.
		return isPositive(value);
	}

	/**
	 * @return true if the array is null, empty or holds only null or empty strings
	 */
	public static boolean isStringArrayEmpty(String[] values) {
		if (values != null) {
			for (String value : values) {
				if (!isEmptyString(value)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @return true if the array is null or empty or its first string is null or empty
	 */
	public static boolean isStringArrayEmptyFirstString(String[] values) {
		return values == null || values.length == 0 || isEmptyString(values[0]);
	}

	/**
	 * Null-safe equality.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String null2EmptyString(String value) {
		return value == null ? "" : value;
	}

	// ---------------------------------------------------------------- numbers

	public static int toInt(String value) {
		return toInt(value, 0);
	}

	/**
	 * @return the trimmed value as int, or the default if it is no number
	 */
	public static int toInt(Object value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// " 42 " gives 42. An overflowing value such as "3000000000" throws
			// NumberFormatException, which yields the default.
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	public static long toLong(String value) {
		return toLong(value, 0L);
	}

	public static long toLong(Object value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.toString().trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	public static double toDouble(String value, double defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// "NaN" and "Infinity" parse as numbers and do not yield the default.
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	public static float toFloat(String value, float defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * @param entity a numeric character reference such as "&amp;#228;" or "&amp;#xE4;"
	 * @return the character code or -1
	 */
	public static int getNumberFromEntity(String entity) {
		if (entity == null) {
			return -1;
		}
		String s = entity;
		// "&" and ";" are optional: "&#228;", "#228" and "&#xE4;" all give 228. A named entity
		// such as "&amp;" gives -1.
		if (s.startsWith("&")) {
			s = s.substring(1);
		}
		if (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1);
		}
		if (!s.startsWith("#")) {
			return -1;
		}
		s = s.substring(1);
		try {
			if (s.startsWith("x") || s.startsWith("X")) {
				return Integer.parseInt(s.substring(1), 16);
			}
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	// ---------------------------------------------------------------- case

	public static String toLowerCase(String value) {
		// The English locale keeps case mapping independent of the default locale.
		return value == null ? null : value.toLowerCase(Locale.ENGLISH);
	}

	public static String toUpperCase(String value) {
		return value == null ? null : value.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * @return the value with its first character in upper case
	 */
	public static String capitalize(String value) {
		return _capitalize(value);
	}

	// ---------------------------------------------------------------- padding

	/**
	 * @return the string without trailing whitespace
	 */
	protected static String _rstrip(String value) {
		if (value == null) {
			return null;
		}
		int end = value.length();
		while (end > 0 && Character.isWhitespace(value.charAt(end - 1))) {
			end--;
		}
		return value.substring(0, end);
	}

	/**
	 * @return the character repeated width times
	 */
	protected static String _charChain(char c, int width) {
		// A negative capacity would throw, so a negative width gives "".
		StringBuilder sb = new StringBuilder(Math.max(0, width));
		for (int i = 0; i < width; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * @return the text repeated width times
	 */
	public static String charChain(String text, int width) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < width; i++) {
			sb.append(text);
		}
		return sb.toString();
	}

	protected static String _capitalize(String value) {
		if (isEmptyString(value)) {
			return value;
		}
		return Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}

	// ---------------------------------------------------------------- replacing

	/**
	 * Replaces every (all true) or the first occurrence of search in text.
	 */
	public static String replace(String text, String search, String replacement, boolean all) {
		return all ? replace(text, search, replacement) : replaceFirst(text, search, replacement);
	}

	/**
	 * Replaces every occurrence of search in text; a null text stays null, a null replacement
	 * counts as "".
	 */
	public static String replace(String text, String search, String replacement) {
		// An empty search would match everywhere, so the text is returned unchanged.
		if (text == null || isEmptyString(search)) {
			return text;
		}
		String with = replacement == null ? "" : replacement;
		int index = text.indexOf(search);
		if (index < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		int pos = 0;
		while (index >= 0) {
			sb.append(text, pos, index).append(with);
			// The search goes on after the replaced part, so matches do not overlap and
			// replacement text is never searched again. replace("aaa", "aa", "b") gives "ba", and
			// replace("aaa", "a", "aa") gives "aaaaaa".
			pos = index + search.length();
			index = text.indexOf(search, pos);
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}

	/**
	 * Replaces the first occurrence of search in text.
	 */
	public static String replaceFirst(String text, String search, String replacement) {
		if (text == null || isEmptyString(search)) {
			return text;
		}
		int index = text.indexOf(search);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index) + (replacement == null ? "" : replacement) + text.substring(index + search.length());
	}

	/**
	 * Removes the delimiters (any of the given characters) from the start and the end.
	 */
	public static String removeDelimiter(String value, String delimiters) {
		if (value == null || delimiters == null) {
			return value;
		}
		int start = 0;
		int end = value.length();
		// Delimiters are a set of characters, and all of them are removed at both ends. With
		// "\"'", the text "'x'" gives x.
		while (start < end && delimiters.indexOf(value.charAt(start)) >= 0) {
			start++;
		}
		while (end > start && delimiters.indexOf(value.charAt(end - 1)) >= 0) {
			end--;
		}
		return value.substring(start, end);
	}

	/**
	 * Removes leading slashes.
	 */
	public static String removeStartingSlash(String value) {
		if (value == null) {
			return null;
		}
		int i = 0;
		while (i < value.length() && value.charAt(i) == '/') {
			i++;
		}
		return value.substring(i);
	}

	/**
	 * Converts CR LF and CR line ends to LF.
	 */
	public static String normalizeEOL(String value) {
		if (value == null) {
			return null;
		}
		// CR LF must be replaced first, or it would become two line ends.
		return value.replace("\r\n", "\n").replace('\r', '\n');
	}

	/**
	 * Shortens the text to at most length characters, ending with "...".
	 */
	public static String abbreviateString(int length, String text) {
		if (text == null || text.length() <= length) {
			return text;
		}
		// Too short for "...", so the text is plainly cut; a negative length gives "".
		// abbreviateString(8, "abcdefghij") gives "abcde...".
		if (length <= 3) {
			return text.substring(0, Math.max(0, length));
		}
		return text.substring(0, length - 3) + "...";
	}

	/**
	 * @return the class name of the object without its package
	 */
	public static String getPureClassName(Object object) {
		if (object == null) {
			return "null";
		}
		// A Class object gives its own name, not "Class". Nested classes keep the '$', as in
		// "Outer$Inner".
		Class<?> clazz = object instanceof Class ? (Class<?>) object : object.getClass();
		String name = clazz.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	// ---------------------------------------------------------------- hex encoding

	/**
	 * Encodes the characters of {@link #LIVESERVER_RESERVEDCHARACTERS} as "%HH".
	 */
	public static String encodeToHexHex(String value) {
		return encodeToHexHex(value, LIVESERVER_RESERVEDCHARACTERS, HEXHEX_ESCAPE, true);
	}

	/**
	 * Encodes the characters of the set as "%HH".
	 */
	public static String encodeToHexHex(String value, BitSet reserved) {
		return encodeToHexHex(value, reserved, HEXHEX_ESCAPE, true);
	}

	/**
	 * Encodes the characters of the set as escape character and two hex digits.
	 */
	public static String encodeToHexHex(String value, BitSet reserved, char escape) {
		return encodeToHexHex(value, reserved, escape, true);
	}

	/**
	 * Encodes characters as escape character followed by two hex digits (UTF-16 units above 255
	 * as escape, 'u' and four hex digits). The escape character itself is always encoded.
	 *
	 * @param value     the text; null stays null
	 * @param set       the characters to encode, or (isReserved false) the characters to keep
	 * @param escape    the escape character
	 * @param isReserved true if the set names the characters to encode
	 */
	public static String encodeToHexHex(String value, BitSet set, char escape, boolean isReserved) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = null;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// The escape character is always encoded so decoding stays unambiguous. With
			// isReserved false, characters outside the set are encoded. A null set encodes
			// everything, or, with isReserved true, only the escape.
			boolean encode = c == escape || (set != null && set.get(c) == isReserved) || (set == null && !isReserved);
			if (encode) {
				// The builder is created only at the first encoded character. Text without any is
				// returned as the same instance.
				if (sb == null) {
					sb = new StringBuilder(value.length() + 16).append(value, 0, i);
				}
				sb.append(escape);
				// 0xE4 gives "%E4"; 0x20AC gives "%u20AC".
				if (c > 0xFF) {
					sb.append('u').append(HEX[(c >> 12) & 0xF]).append(HEX[(c >> 8) & 0xF]);
				}
				sb.append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? value : sb.toString();
	}

	/**
	 * Decodes "%HH" (and "%uHHHH") sequences.
	 */
	public static String decodeFromHexHex(String value) {
		return decodeFromHexHex(value, HEXHEX_ESCAPE);
	}

	/**
	 * Decodes escape-hex-hex sequences written by
	 * {@link #encodeToHexHex(String, BitSet, char, boolean)}.
	 */
	public static String decodeFromHexHex(String value, char escape) {
		if (value == null || value.indexOf(escape) < 0) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length()) {
			char c = value.charAt(i);
			if (c == escape) {
				try {
					// "%u" is tried first. A malformed sequence leaves the escape as plain text
					// and goes on with the next character.
					if (i + 6 <= value.length() && value.charAt(i + 1) == 'u') {
						sb.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
						i += 6;
						continue;
					}
					// An escape with fewer than two characters after it is kept as text.
					if (i + 3 <= value.length()) {
						sb.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
						i += 3;
						continue;
					}
				} catch (NumberFormatException ex) {
					// not an escape sequence: keep the character
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- RFC 2109 (cookie) names

	/**
	 * Encodes a text for use as a cookie name or value (RFC 2109 token): characters outside
	 * letters, digits and "-._~" are written as "%HH" of their UTF-8 bytes.
	 */
	public static String convertToRfc2109Name(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		// This works on UTF-8 bytes, so 'ä' becomes "%C3%A4".
		for (byte b : value.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			// Bytes are signed; the mask turns 0xC3 into 195 instead of a negative value.
			char c = (char) (b & 0xFF);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes a name written by {@link #convertToRfc2109Name(String)}.
	 */
	public static String convertFromRfc2109Name(String value) {
		if (value == null || value.indexOf('%') < 0) {
			return value;
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(value.length());
		int i = 0;
		while (i < value.length()) {
			char c = value.charAt(i);
			if (c == '%' && i + 3 <= value.length()) {
				try {
					// Bytes are collected and decoded once at the end, so multi-byte characters
					// escaped byte by byte rejoin.
					out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
					i += 3;
					continue;
				} catch (NumberFormatException ex) {
					// keep the character
				}
			}
			// Unescaped characters are turned back into UTF-8 bytes so they can mix with the
			// decoded ones.
			byte[] bytes = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			out.write(bytes, 0, bytes.length);
			i++;
		}
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- XML

	public static void setDefaultEscapeIllegalXmlChars(boolean escape) {
		defaultEscapeIllegalXmlChars = escape;
	}

	public static boolean isDefaultEscapeIllegalXmlChars() {
		return defaultEscapeIllegalXmlChars;
	}

	/**
	 * Removes (or, if so set with {@link #setDefaultEscapeIllegalXmlChars(boolean)}, writes as
	 * "&amp;#xHH;") the characters that XML 1.0 does not allow.
	 */
	public static String escapeIllegalXmlChars(String value) {
		return escapeIllegalXmlChars(value, defaultEscapeIllegalXmlChars);
	}

	/**
	 * @param escape true to write illegal characters as character references, false to drop them
	 */
	public static String escapeIllegalXmlChars(String value, boolean escape) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = null;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// These are the character ranges of XML 1.0. Surrogates pass because pairs of them
			// stand for characters above 0xFFFF.
			boolean legal = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
					|| Character.isSurrogate(c);
			if (!legal) {
				if (sb == null) {
					sb = new StringBuilder(value.length()).append(value, 0, i);
				}
				if (escape) {
					// For example, 0x1 is written as "&#x1;".
					sb.append("&#x").append(Integer.toHexString(c)).append(';');
				}
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? value : sb.toString();
	}

	/**
	 * @return the text with '&amp;', '&lt;', '&gt;', '"' and '\'' written as entities
	 */
	public static String replaceBasicEntities(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		replaceBasicEntities(text, sb, true);
		return sb.toString();
	}

	/**
	 * Appends the text to the buffer with '&amp;', '&lt;', '&gt;' (and, if withQuotes, '"' and
	 * '\'') written as entities.
	 */
	public static void replaceBasicEntities(String text, StringBuilder sb, boolean withQuotes) {
		if (text == null) {
			return;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				// withQuotes false suits element text, where quotes need no escaping.
				case '"': sb.append(withQuotes ? "&quot;" : "\""); break;
				case '\'': sb.append(withQuotes ? "&apos;" : "'"); break;
				default: sb.append(c);
			}
		}
	}

	/**
	 * @return the text of the start tag of the document element (name and attributes, without
	 *         '&lt;' and '&gt;'), skipping the XML declaration, processing instructions, comments
	 *         and the doctype; null if there is none
	 * @param keepSlash true to keep a trailing '/' of an empty element
	 */
	public static String getDocumentElementTag(String xml, boolean keepSlash) {
		if (xml == null) {
			return null;
		}
		int pos = 0;
		while (true) {
			int start = xml.indexOf('<', pos);
			if (start < 0 || start + 1 >= xml.length()) {
				return null;
			}
			char next = xml.charAt(start + 1);
			if (next == '?') {
				pos = xml.indexOf("?>", start);
			} else if (xml.startsWith("<!--", start)) {
				pos = xml.indexOf("-->", start);
			} else if (next == '!') {
				pos = xml.indexOf('>', start);
			} else {
				int end = xml.indexOf('>', start);
				if (end < 0) {
					return null;
				}
				String tag = xml.substring(start + 1, end).trim();
				// "<root/>" gives "root", or "root/" with keepSlash. "<a x='1'/>" gives "a x='1'".
				if (!keepSlash && tag.endsWith("/")) {
					tag = tag.substring(0, tag.length() - 1).trim();
				}
				return tag;
			}
			// An unterminated declaration, comment or doctype gives null.
			if (pos < 0) {
				return null;
			}
			pos++;
		}
	}

	// ---------------------------------------------------------------- lists and arrays

	public static String[] copy(String[] values) {
		return values == null ? null : values.clone();
	}

	/**
	 * @return the array as "[a, b, c]"
	 */
	public static String arrayToString(Object[] values) {
		return Arrays.toString(values);
	}

	/**
	 * @return the lines of the text (without line ends)
	 */
	public static List<String> linesToList(String text) {
		List<String> result = new ArrayList<>();
		if (text != null) {
			// The limit -1 keeps empty lines. Only one empty entry from a final line end is
			// removed: "a\n\nb\n" gives ["a", "", "b"], and "" gives [].
			for (String line : normalizeEOL(text).split("\n", -1)) {
				result.add(line);
			}
			if (!result.isEmpty() && result.get(result.size() - 1).isEmpty()) {
				result.remove(result.size() - 1);
			}
		}
		return result;
	}

	/**
	 * @return the tokens of the text between any of the delimiter characters (empty tokens are
	 *         skipped)
	 */
	public static List<String> tokenize(String text, String delimiters) {
		List<String> result = new ArrayList<>();
		if (text != null) {
			// Consecutive delimiter characters yield no empty token: "a,,b" with "," gives ["a",
			// "b"].
			StringTokenizer tokenizer = new StringTokenizer(text, delimiters);
			while (tokenizer.hasMoreTokens()) {
				result.add(tokenizer.nextToken());
			}
		}
		return result;
	}

	/**
	 * Like {@link #tokenize(String, String)}.
	 */
	public static List<String> tokenizeToList(String text, String delimiters) {
		return tokenize(text, delimiters);
	}

	/**
	 * @return the trimmed, non-empty parts of the text between the separator string
	 */
	public static List<String> split(String text, String separator) {
		List<String> result = new ArrayList<>();
		if (text != null) {
			int pos = 0;
			// Using <= handles the part after the last separator. "a, b,," with "," gives ["a",
			// "b"].
			while (pos <= text.length()) {
				int index = text.indexOf(separator, pos);
				if (index < 0) {
					index = text.length();
				}
				String part = text.substring(pos, index).trim();
				if (!part.isEmpty()) {
					result.add(part);
				}
				pos = index + separator.length();
			}
		}
		return result;
	}

	/**
	 * @return the words of the text (split at whitespace)
	 */
	public static String[] splitString(String text) {
		if (text == null || text.trim().isEmpty()) {
			return new String[0];
		}
		// Trimming first avoids an empty leading word.
		return text.trim().split("\\s+");
	}

	/**
	 * Parses "key1;key2=value;key3:value" (';' or ',' separated) into a map. A key without value
	 * gets the default value, as does a value that is not one of the allowed values.
	 *
	 * @param parameters    the text, may be empty
	 * @param allowedValues the allowed values or null for any
	 * @param defaultValue  the value of keys without (allowed) value
	 */
	public static Map<String, String> extractParameterstringIntoMap(String parameters, String[] allowedValues, String defaultValue) {
		Map<String, String> result = new LinkedHashMap<>();
		for (String entry : tokenize(parameters, ";,")) {
			String item = entry.trim();
			if (item.isEmpty()) {
				continue;
			}
			// '=' wins over ':': "k=a:b" gives key k with value "a:b". Values cannot hold ';' or
			// ','.
			int index = item.indexOf('=');
			if (index < 0) {
				index = item.indexOf(':');
			}
			String key = index < 0 ? item : item.substring(0, index).trim();
			String value = index < 0 ? defaultValue : item.substring(index + 1).trim();
			// With allowed {"on", "off"} and default "off", "a=on;b=x;c" gives a=on, b=off, c=off.
			// A later duplicate key overwrites the value but keeps the first position.
			if (allowedValues != null && !Arrays.asList(allowedValues).contains(value)) {
				value = defaultValue;
			}
			result.put(key, value);
		}
		return result;
	}

	/**
	 * Sorts the values.
	 *
	 * @param values   the values (the array is not changed)
	 * @param sortedBy "number" or "numeric" for a numeric sort, otherwise ("value", "text", ...)
	 *                 an alphabetic sort by the locale's collation
	 * @param order    "desc" for a descending order, otherwise ascending
	 * @param locale   the locale of the collation; null for the default
	 * @return the sorted copy
	 */
	public static String[] sort(String[] values, String sortedBy, String order, Locale locale) {
		if (values == null) {
			return null;
		}
		String[] result = values.clone();
		Comparator<String> comparator;
		if ("number".equalsIgnoreCase(sortedBy) || "numeric".equalsIgnoreCase(sortedBy)) {
			// Null and non-numbers count as Double.MAX_VALUE, so they end up last in ascending
			// order and first in descending order.
			comparator = Comparator.comparingDouble(v -> toDouble(v, Double.MAX_VALUE));
		} else {
			Collator collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
			// Null sorts like "".
			comparator = (a, b) -> collator.compare(null2EmptyString(a), null2EmptyString(b));
		}
		// "descending" is accepted as well as "desc".
		if ("desc".equalsIgnoreCase(order) || "descending".equalsIgnoreCase(order)) {
			comparator = comparator.reversed();
		}
		// Object sorting is stable, so equal values keep their input order.
		Arrays.sort(result, comparator);
		return result;
	}

	/**
	 * The entries of a list as a ring: starting after the given entry, wrapping around and ending
	 * with it. Empty when the entry is not in the list.
	 */
	public static <T> Iterable<T> ringIterable(List<T> list, T start) {
		// equals() finds the first occurrence. [a, b, c, d] with start b gives c, d, a, b.
		int index = list.indexOf(start);
		List<T> result = new ArrayList<T>();
		if (index >= 0) {
			// A new list is filled, so later changes to the input list are not reflected.
			result.addAll(list.subList(index + 1, list.size()));
			result.addAll(list.subList(0, index + 1));
		}
		return result;
	}
}
