package de.elvotec.idea.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The body of a MIME header field: a value followed by ";"-separated parameters, e.g.
 * "text/html; charset=UTF-8".
 */
public class HeaderFieldBody {

	private final String value;
	private final Map<String, String> parameters = new LinkedHashMap<>();

	public HeaderFieldBody(String body) {
		// A null body gives an empty value and no parameters. Splitting happens at every ';', also
		// inside quotes.
		String[] parts = body == null ? new String[] { "" } : body.split(";");
		value = parts[0].trim();
		for (int i = 1; i < parts.length; i++) {
			int index = parts[i].indexOf('=');
			// Parts without '=' or with an empty name (index 0) are dropped.
			if (index > 0) {
				String name = parts[i].substring(0, index).trim().toLowerCase(Locale.ENGLISH);
				String v = parts[i].substring(index + 1).trim();
				// Only one pair of enclosing quotes is stripped; a lone '"' is kept by the length
				// check.
				if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				// A repeated name keeps the last value but its first position in the order.
				parameters.put(name, v);
			}
		}
	}

	/**
	 * @return the value before the parameters
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the parameter (name in any case), or null
	 */
	public String getParameterValue(String name) {
		return name == null ? null : parameters.get(name.toLowerCase(Locale.ENGLISH));
	}
}
