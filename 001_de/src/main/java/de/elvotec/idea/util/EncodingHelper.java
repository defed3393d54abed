package de.elvotec.idea.util;

import de.elvotec.idea.locale.SysProp;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the character encoding of contents: from the content type, a byte order mark, the XML
 * declaration or an HTML meta tag, or by checking whether the bytes are UTF-8.
 */
public final class EncodingHelper {

	/** An empty byte buffer. */
	public static final ByteBuffer EMPTY_BYTEBUFFER = ByteBuffer.allocate(0);

	/** Value of subTypeDeclaration: declarations in the content are not read. */
	public static final int SUBTYPE_DECLARATION_NONE = 0;
	/** Value of subTypeDeclaration: a declaration in the content wins over the content type. */
	public static final int SUBTYPE_DECLARATION_FORCE = 1;
	/** Value of forceEncodingType: the content is taken as HTML. */
	public static final int FORCE_TYPE_HTML = 1;
	/** Value of forceEncodingType: the content is taken as XML. */
	public static final int FORCE_TYPE_XML = 2;

	/**
	 * Both patterns are matched against the first 4096 bytes, read as ISO-8859-1.
	 */
	private static final Pattern XML_DECLARATION = Pattern.compile("<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");
	private static final Pattern HTML_META = Pattern.compile("<meta[^>]*charset\\s*=\\s*[\"']?([A-Za-z0-9._:-]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Volatile, because config and reconfig replace it while other threads read it.
	 */
	private static volatile String defaultEncoding = "UTF-8";

	private EncodingHelper() {
	}

	/**
	 * Reads "reddot.encoding.default" (default UTF-8).
	 */
	public static void config(ServiceConfigContext context) {
		readConfig(context);
	}

	public static void reconfig(ServiceConfiguration context) {
		readConfig(context);
	}

	private static void readConfig(ServiceConfiguration context) {
		String value = context.getProperty(SysProp.PROP_DEFAULT_ENCODING, "UTF-8");
		// An empty or unsupported setting falls back to UTF-8.
		defaultEncoding = !value.isEmpty() && Charset.isSupported(value) ? value : "UTF-8";
	}

	public static String getDefaultEncoding() {
		return defaultEncoding;
	}

	/**
	 * @return the charset parameter of the content type, or null
	 */
	public static String getEncodingFromContentType(String contentType) {
		if (contentType == null) {
			return null;
		}
		for (String part : contentType.split(";")) {
			String p = part.trim();
			if (p.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
				String value = p.substring("charset=".length()).trim();
				// Surrounding quotes are removed: charset="utf-8" gives utf-8. The first charset
				// parameter wins, and its case is kept.
				if (value.length() > 1 && (value.startsWith("\"") || value.startsWith("'"))) {
					value = value.substring(1, value.length() - 1);
				}
				return value.isEmpty() ? null : value;
			}
		}
		return null;
	}

	/**
	 * @return the MIME type of the content type without parameters, in lower case, or null
	 */
	public static String getMimeTypeFromContentType(String contentType) {
		if (contentType == null) {
			return null;
		}
		int index = contentType.indexOf(';');
		// For example, "Text/HTML; charset=UTF-8" gives "text/html".
		String mime = (index < 0 ? contentType : contentType.substring(0, index)).trim().toLowerCase(Locale.ENGLISH);
		return mime.isEmpty() ? null : mime;
	}

	/**
	 * @return true if the bytes hold non-ASCII characters and are valid UTF-8
	 */
	public static boolean doGuessUTF_8(ByteBuffer buffer) {
		// The buffer must be backed by an accessible array. Only the bytes from position to limit
		// are checked, and the position is left unchanged.
		return doGuessUTF_8(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
	}

	/**
	 * @return true if the first length bytes hold non-ASCII characters and are valid UTF-8
	 */
	public static boolean doGuessUTF_8(byte[] bytes, int length) {
		return doGuessUTF_8(bytes, 0, length);
	}

	private static boolean doGuessUTF_8(byte[] bytes, int offset, int length) {
		boolean nonAscii = false;
		int i = offset;
		int end = offset + length;
		while (i < end) {
			int b = bytes[i] & 0xFF;
			int following;
			// The lead byte gives the number of continuation bytes. A lone continuation byte
			// (80-BF), C0, C1 or anything above F4 is rejected.
			if (b < 0x80) {
				following = 0;
			} else if (b >= 0xC2 && b <= 0xDF) {
				following = 1;
			} else if (b >= 0xE0 && b <= 0xEF) {
				following = 2;
			} else if (b >= 0xF0 && b <= 0xF4) {
				following = 3;
			} else {
				return false;
			}
			if (following > 0) {
				nonAscii = true;
				if (i + following >= end) {
					// a sequence cut off at the end of the buffer counts as valid
					return true;
				}
				for (int k = 1; k <= following; k++) {
					if ((bytes[i + k] & 0xC0) != 0x80) {
						return false;
					}
				}
			}
			i += following + 1;
		}
		// Pure ASCII, and an empty range, give false, so callers keep their default.
		return nonAscii;
	}

	/**
	 * @return the encoding of the XML bytes: byte order mark, else the XML declaration, else (if
	 *         guessUTF_8 is 1 and the bytes are UTF-8) UTF-8, else the default, else UTF-8
	 */
	public static String determineBestEncodingXml(ByteBuffer bytes, String defaultValue, int guessUTF_8) {
		// A byte order mark wins over the XML declaration.
		String result = fromBom(bytes);
		if (result == null) {
			result = fromDeclaration(bytes, XML_DECLARATION);
		}
		if (result == null && guessUTF_8 == 1 && doGuessUTF_8(bytes)) {
			result = "UTF-8";
		}
		if (result == null) {
			result = defaultValue != null ? defaultValue : "UTF-8";
		}
		return result;
	}

	/**
	 * Chooses the encoding of a content.
	 *
	 * @param declaredEncoding   an encoding given by the caller; used if not null
	 * @param contentType        the content type (its charset parameter counts)
	 * @param bytes              the content
	 * @param isXml              true if the content is XML
	 * @param isHtml             true if the content is HTML
	 * @param defaultValue       the encoding if nothing else is found
	 * @param subTypeDeclaration 0: ignore declarations in the content, 1: a declaration in the
	 *                           content wins over the content type, 2: the content type wins
	 * @param guessUTF_8         1: take UTF-8 if the bytes are UTF-8
	 * @param forceEncodingType  1: read the content as HTML, 2: as XML, 0: by content type
	 */
	public static String determineBestEncoding(String declaredEncoding, String contentType, ByteBuffer bytes, boolean isXml, boolean isHtml,
			String defaultValue, int subTypeDeclaration, int guessUTF_8, int forceEncodingType) {
		// A given encoding wins over everything, even a byte order mark.
		if (declaredEncoding != null) {
			return declaredEncoding;
		}
		String fromType = getEncodingFromContentType(contentType);
		String mime = getMimeTypeFromContentType(contentType);
		// XML is checked first, so "application/xhtml+xml" counts as XML and not as HTML.
		boolean xml = forceEncodingType == FORCE_TYPE_XML || (forceEncodingType == 0 && (isXml || (mime != null && mime.contains("xml"))));
		boolean html = !xml && (forceEncodingType == FORCE_TYPE_HTML || (forceEncodingType == 0 && (isHtml || (mime != null && mime.contains("html")))));
		String fromContent = null;
		// With SUBTYPE_DECLARATION_NONE the content is not read at all, not even for a byte order
		// mark.
		if (bytes != null && subTypeDeclaration != SUBTYPE_DECLARATION_NONE) {
			fromContent = fromBom(bytes);
			if (fromContent == null && xml) {
				fromContent = fromDeclaration(bytes, XML_DECLARATION);
			} else if (fromContent == null && html) {
				fromContent = fromDeclaration(bytes, HTML_META);
			}
		}
		String result;
		// Any value other than 1, including 2, lets the content type win.
		if (subTypeDeclaration == SUBTYPE_DECLARATION_FORCE) {
			result = fromContent != null ? fromContent : fromType;
		} else {
			result = fromType != null ? fromType : fromContent;
		}
		if (result == null && guessUTF_8 == 1 && bytes != null && doGuessUTF_8(bytes)) {
			result = "UTF-8";
		}
		// XML with no encoding found is taken as UTF-8 before defaultValue. defaultValue therefore
		// applies only to non-XML, and the result is null when it is null.
		if (result == null && xml) {
			result = "UTF-8";
		}
		return result != null ? result : defaultValue;
	}

	private static String fromBom(ByteBuffer bytes) {
		if (bytes == null || bytes.remaining() < 2) {
			return null;
		}
		// Absolute gets, so the buffer's position is unchanged.
		int p = bytes.position();
		int b0 = bytes.get(p) & 0xFF;
		int b1 = bytes.get(p + 1) & 0xFF;
		if (b0 == 0xFE && b1 == 0xFF) {
			return "UTF-16BE";
		}
		if (b0 == 0xFF && b1 == 0xFE) {
			return "UTF-16LE";
		}
		if (bytes.remaining() >= 3 && b0 == 0xEF && b1 == 0xBB && (bytes.get(p + 2) & 0xFF) == 0xBF) {
			return "UTF-8";
		}
		return null;
	}

	private static String fromDeclaration(ByteBuffer bytes, Pattern pattern) {
		if (bytes == null) {
			return null;
		}
		// Only the first 4096 bytes are scanned. duplicate() keeps the caller's position.
		// ISO-8859-1 maps each byte to one char, so an ASCII declaration is found whatever the
		// real encoding is.
		int length = Math.min(bytes.remaining(), 4096);
		byte[] head = new byte[length];
		bytes.duplicate().get(head);
		Matcher matcher = pattern.matcher(new String(head, StandardCharsets.ISO_8859_1));
		return matcher.find() ? matcher.group(1) : null;
	}
}
