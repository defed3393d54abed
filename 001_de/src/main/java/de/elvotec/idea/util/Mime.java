package de.elvotec.idea.util;

import de.elvotec.util.discovery.ServiceConfigContext;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MIME types of file names and the program's content types (CIS types: 0 and 1 XML, 2 binary,
 * 4 plain text, 7 HTML, 9 unknown).
 */
public final class Mime {

	/** CIS type of XML contents. */
	public static final short CIS_TYPE_XML = 1;
	/** CIS type of binary contents. */
	public static final short CIS_TYPE_BLOB = 2;
	/** CIS type of plain text contents. */
	public static final short CIS_TYPE_TEXT = 4;
	/** CIS type of HTML contents. */
	public static final short CIS_TYPE_HTML = 7;
	/** CIS type for an unknown MIME type. */
	public static final short CIS_TYPE_UNKNOWN = 9;

	/**
	 * Created eagerly. config adds to this instance, so settings reach every caller.
	 */
	private static final Mime INSTANCE = new Mime();

	/**
	 * Keys are lower-case extensions without '.'. The map is concurrent because config may write
	 * while lookups read.
	 */
	private final Map<String, String> byExtension = new ConcurrentHashMap<>();

	private Mime() {
		String[][] defaults = { { "xml", "text/xml" }, { "xsl", "text/xml" }, { "xslt", "text/xml" }, { "xsd", "text/xml" },
				{ "html", "text/html" }, { "htm", "text/html" }, { "txt", "text/plain" }, { "css", "text/css" },
				{ "js", "application/javascript" }, { "json", "application/json" }, { "csv", "text/csv" }, { "gif", "image/gif" },
				{ "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" }, { "svg", "image/svg+xml" },
				{ "ico", "image/x-icon" }, { "pdf", "application/pdf" }, { "zip", "application/zip" }, { "jar", "application/java-archive" },
				{ "doc", "application/msword" }, { "xls", "application/vnd.ms-excel" }, { "ppt", "application/vnd.ms-powerpoint" },
				{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
				{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" }, { "mp3", "audio/mpeg" },
				{ "mp4", "video/mp4" }, { "woff", "font/woff" }, { "woff2", "font/woff2" }, { "ttf", "font/ttf" } };
		for (String[] entry : defaults) {
			byExtension.put(entry[0], entry[1]);
		}
	}

	public static Mime getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads further mappings from the setting "reddot.mime.types" ("ext=type;ext=type").
	 */
	public static void config(ServiceConfigContext context) {
		String value = context.getProperty("reddot.mime.types", "");
		for (String entry : BasicStringTool.tokenize(value, ";")) {
			int index = entry.indexOf('=');
			if (index > 0) {
				// Settings override defaults. The extension is lower-cased and the type kept as
				// written. Entries without '=' or with an empty name are skipped.
				INSTANCE.byExtension.put(entry.substring(0, index).trim().toLowerCase(Locale.ENGLISH), entry.substring(index + 1).trim());
			}
		}
	}

	/**
	 * @return the MIME type of the file name's extension, or null
	 */
	public String resolveFilename(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Uses the own map first, then the JDK's guess from the name, which may be null.
		String result = byExtension.get(extension(fileName));
		return result != null ? result : URLConnection.guessContentTypeFromName(fileName);
	}

	/**
	 * @return the MIME type of the file name's extension, or the default value
	 */
	public String resolveFilename(String fileName, String defaultValue) {
		String result = resolveFilename(fileName);
		return result != null ? result : defaultValue;
	}

	/**
	 * @return the MIME type of the file name (like {@link #resolveFilename(String, String)} with
	 *         "application/octet-stream" as default)
	 */
	public String getCisType(String fileName) {
		return resolveFilename(fileName, "application/octet-stream");
	}

	/**
	 * @return the usual file extension of the MIME type (without '.'), or "" if unknown
	 */
	public String mimeTypeToExtension(String mimeType) {
		String mime = EncodingHelper.getMimeTypeFromContentType(mimeType);
		if (mime != null) {
			// Several extensions can map to one type. Sorting the keys picks the alphabetically
			// first: "image/jpeg" gives "jpeg" (before "jpg"), "text/xml" gives "xml", "text/html"
			// gives "htm".
			for (Map.Entry<String, String> entry : new java.util.TreeMap<>(byExtension).entrySet()) {
				if (entry.getValue().equals(mime)) {
					return entry.getKey();
				}
			}
		}
		return "";
	}

	private static String extension(String fileName) {
		// Dots in directory names do not count: "a.b/c" has no extension, and "c.TXT" gives "txt".
		int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int dot = fileName.lastIndexOf('.');
		return dot > slash ? fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH) : "";
	}

	/**
	 * @return the MIME type of the CIS type
	 */
	public static String getMimeTypeForCisType(int cisType) {
		switch (cisType) {
			// 0 is treated like XML.
			case 0:
			case CIS_TYPE_XML:
				return "text/xml";
			case CIS_TYPE_TEXT:
				return "text/plain";
			case CIS_TYPE_HTML:
				return "text/html";
			default:
				return "application/octet-stream";
		}
	}

	/**
	 * @return the CIS type of the MIME type (or content type), {@link #CIS_TYPE_UNKNOWN} if it
	 *         tells nothing
	 */
	public short getCisTypeFromMimeType(String mimeType) {
		String mime = EncodingHelper.getMimeTypeFromContentType(mimeType);
		// octet-stream says nothing about the content, so it is unknown, not binary.
		if (mime == null || "application/octet-stream".equals(mime)) {
			return CIS_TYPE_UNKNOWN;
		}
		// Checked before the "text/" rule so text/xml is not plain text. "+xml" catches
		// image/svg+xml before the "image/" rule.
		if (mime.equals("text/xml") || mime.equals("application/xml") || mime.endsWith("+xml")) {
			return CIS_TYPE_XML;
		}
		if (mime.equals("text/html")) {
			return CIS_TYPE_HTML;
		}
		if (mime.startsWith("text/")) {
			return CIS_TYPE_TEXT;
		}
		if (mime.startsWith("image/") || mime.startsWith("audio/") || mime.startsWith("video/") || mime.startsWith("font/")
				|| mime.startsWith("application/")) {
			return CIS_TYPE_BLOB;
		}
		return CIS_TYPE_UNKNOWN;
	}

	/**
	 * @return the CIS type of the file extension (binary if unknown)
	 */
	public short getCisTypeFromExtension(String extension) {
		// All dots are removed, so ".PNG" gives "png". An unknown extension falls back to binary.
		String mime = extension == null ? null : byExtension.get(extension.toLowerCase(Locale.ENGLISH).replace(".", ""));
		short result = getCisTypeFromMimeType(mime);
		return result == CIS_TYPE_UNKNOWN ? CIS_TYPE_BLOB : result;
	}
}
