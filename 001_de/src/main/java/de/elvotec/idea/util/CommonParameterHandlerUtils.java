package de.elvotec.idea.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers shared by the parameter handlers.
 */
public class CommonParameterHandlerUtils {

	/** Separator of the parts of a pool key. */
	public static final char POOLKEY_SEPARATOR = ':';

	/**
	 * @param names the names of all parameters
	 * @param name  a path; null or "" for the top level
	 * @return the distinct names of the direct children of the path, in the order met
	 */
	public static List<String> getChildren(Iterator<String> names, String name) {
		// A LinkedHashSet drops repeated child names and keeps the order in which they were first
		// met. With name null and keys "b.c", "b", "d" the result is [b, d].
		Set<String> result = new LinkedHashSet<>();
		String prefix = BasicStringTool.isEmptyString(name) ? "" : name + ParameterHandlerConstants.PATH_SEPARATOR;
		// A null iterator gives an empty result.
		while (names != null && names.hasNext()) {
			String key = names.next();
			// The length check leaves out a key that is just the prefix, so no empty child name is
			// added.
			if (key != null && key.length() > prefix.length() && key.startsWith(prefix)) {
				String rest = key.substring(prefix.length());
				int index = rest.indexOf('.');
				result.add(index < 0 ? rest : rest.substring(0, index));
			}
		}
		return new ArrayList<>(result);
	}

	/**
	 * @return true if a name lies below the path
	 */
	public static boolean hasChildren(Iterator<String> names, String name) {
		String prefix = BasicStringTool.isEmptyString(name) ? "" : name + ParameterHandlerConstants.PATH_SEPARATOR;
		while (names != null && names.hasNext()) {
			String key = names.next();
			if (key != null && key.length() > prefix.length() && key.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the key of a user handler in the handler pool: "user:LOGIN:DIRECTORYLINK", the
	 *         parts hex-encoded
	 */
	public static String generatePoolKey(String login, String directoryServiceLink) {
		return "user" + POOLKEY_SEPARATOR + encode(login) + POOLKEY_SEPARATOR + encode(directoryServiceLink);
	}

	/**
	 * @return the key of a content handler in the handler pool: "content:PROJECT:CONTENT:LOCALE",
	 *         the parts hex-encoded
	 */
	public static String generatePoolKey(String projectName, String contentName, Locale locale) {
		// A null locale is encoded as an empty part, so the key keeps its four parts.
		return "content" + POOLKEY_SEPARATOR + encode(projectName) + POOLKEY_SEPARATOR + encode(contentName) + POOLKEY_SEPARATOR + encode(locale == null ? "" : locale.toString());
	}

	private static String encode(String part) {
		// Works on a clone, so reserving the separator does not change the shared set for other
		// callers.
		java.util.BitSet reserved = (java.util.BitSet) BasicStringTool.LIVESERVER_RESERVEDCHARACTERS.clone();
		// With ':' reserved, a colon inside a part is encoded and cannot be read as a separator.
		reserved.set(POOLKEY_SEPARATOR);
		return BasicStringTool.encodeToHexHex(part == null ? "" : part, reserved);
	}
}
