package de.elvotec.dbsupport.oajdo.helper;

import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

/**
 * Decides up to which size an email attachment is kept inline with the attachment object; larger
 * ones are kept in the blob storage. The limit is the setting
 * <code>reddot.dbsupport.emailattachment.maxinlinesize</code> (default 1 MB).
 */
public final class EmailAttachmentBlobConverter {
	public static final String KEY_MAX_INLINE_SIZE = "reddot.dbsupport.emailattachment.maxinlinesize";
	public static final int DEFAULT_MAX_INLINE_SIZE = 1024 * 1024;

	private static int maxInlineSize = DEFAULT_MAX_INLINE_SIZE;

	private EmailAttachmentBlobConverter() {
	}

	public static void config(ServiceConfigContext context) {
		// A null context keeps the current limit, while reconfig(null) resets it to the default of
		// 1 MB.
		if (context != null) {
			reconfig(context);
		}
	}

	/**
	 * @return true if the setting changed
	 */
	public static synchronized boolean reconfig(ServiceConfiguration config) {
		// The setting is in bytes, for example 2097152 for 2 MB. changed is true only when the new
		// value differs from the current one.
		int newValue = config == null ? DEFAULT_MAX_INLINE_SIZE : config.getInt(KEY_MAX_INLINE_SIZE, DEFAULT_MAX_INLINE_SIZE);
		boolean changed = newValue != maxInlineSize;
		maxInlineSize = newValue;
		return changed;
	}

	public static int getMaxInlineSize() {
		return maxInlineSize;
	}
}
