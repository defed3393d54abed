package de.elvotec.dbaccess.helper.exceptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Formats message texts with named placeholders written as <code>{name}</code>.
 */
public final class MessageFormat {

	private MessageFormat() {
	}

	/**
	 * @return the names of the placeholders in the text, in order of appearance
	 */
	public static List<String> getParamNames(String text) {
		List<String> result = new ArrayList<String>();
		if (text != null) {
			int start = text.indexOf('{');
			while (start >= 0) {
				// The search for '}' starts after the '{', so "{}" yields an empty name and
				// "{a{b}" yields "a{b". An unclosed '{' ends the scan. Repeated names are listed
				// once.
				int end = text.indexOf('}', start + 1);
				if (end < 0) {
					break;
				}
				String name = text.substring(start + 1, end);
				if (!result.contains(name)) {
					result.add(name);
				}
				start = text.indexOf('{', end + 1);
			}
		}
		return result;
	}

	/**
	 * Replaces every placeholder whose name is a key of the map by its value.
	 */
	public static String format(String text, Map<String, String> params) {
		if (text == null || params == null) {
			return text;
		}
		String result = text;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// A null value is inserted as the text "null", and placeholders without a key stay as
			// they are. Entries are applied in map order, so a value that contains a later
			// placeholder is replaced too.
			result = result.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
		}
		return result;
	}
}
