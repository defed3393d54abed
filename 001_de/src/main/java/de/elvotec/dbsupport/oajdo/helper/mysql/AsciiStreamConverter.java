/*
 * Holds the MySQL long-text character set name in one volatile static field. config and reconfig
 * set it from the service configuration, and getCharset returns it.
 */
package de.elvotec.dbsupport.oajdo.helper.mysql;

import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

/**
 * The character set long texts are written in on MySQL (setting
 * <code>reddot.dbsupport.mysql.asciistream.charset</code>, default UTF-8).
 */
public final class AsciiStreamConverter {
	public static final String KEY_CHARSET = "reddot.dbsupport.mysql.asciistream.charset";
	public static final String DEFAULT_CHARSET = "UTF-8";

	private static volatile String charset = DEFAULT_CHARSET;

	private AsciiStreamConverter() {
	}

	public static void config(ServiceConfigContext context) {
		reconfig(context);
	}

	public static void reconfig(ServiceConfiguration config) {
		// A null configuration resets the charset to UTF-8. Because config passes its context
		// straight through, a null context also resets it.
		charset = config == null ? DEFAULT_CHARSET : config.getProperty(KEY_CHARSET, DEFAULT_CHARSET);
	}

	public static String getCharset() {
		return charset;
	}
}
