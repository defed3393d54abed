package de.elvotec.dbsupport.oajdo.helper;

import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

/**
 * Decides up to which size the body of an email is kept as text in the email object; longer
 * bodies are kept as blob data. The limit is the setting
 * <code>reddot.dbsupport.email.maxtextsize</code> (default 4000).
 */
public final class EmailBlobConverter {
	public static final String KEY_MAX_TEXT_SIZE = "reddot.dbsupport.email.maxtextsize";
	public static final int DEFAULT_MAX_TEXT_SIZE = 4000;

	private static int maxTextSize = DEFAULT_MAX_TEXT_SIZE;

	private EmailBlobConverter() {
	}

	public static void config(ServiceConfigContext context) {
		// A null context keeps the current limit, while reconfig(null) resets it to the default of
		// 4000.
		if (context != null) {
			reconfig(context);
		}
	}

	/**
	 * @return true if the setting changed (the stored form of emails changes)
	 */
	public static synchronized boolean reconfig(ServiceConfiguration config) {
		// Example: setting 8000 keeps bodies up to 8000 as text. The result is true only when the
		// value differs from the current limit.
		int newValue = config == null ? DEFAULT_MAX_TEXT_SIZE : config.getInt(KEY_MAX_TEXT_SIZE, DEFAULT_MAX_TEXT_SIZE);
		boolean changed = newValue != maxTextSize;
		maxTextSize = newValue;
		return changed;
	}

	public static int getMaxTextSize() {
		return maxTextSize;
	}
}
