package de.elvotec.api.common.util;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Writes messages of customer code to the log of the server.
 */
public final class LogService {

	/** severity of a warning */
	public static final int WARNING = 1;

	/** severity of an error */
	public static final int ERROR = 2;

	/** severity of an information */
	public static final int INFO = 3;

	/**
	 * One shared logger for all sources; the source only shows up in the message text.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

	private LogService() {
	}

	/**
	 * @param source the name of the class that logs
	 * @param severity WARNING, ERROR or INFO (others are written as debug)
	 * @param code a number that identifies the message
	 * @param message the message
	 */
	public static void log(String source, int severity, int code, String message) {
		// Severity codes are not ordered by weight (INFO is 3, ERROR 2), so compare with ==, never
		// < or >. Any other value, 0 included, logs at debug.
		switch (severity) {
			case WARNING:
				// Source "Foo", code 42 and message "done" are written as "Foo [42] done".
				logger.warn("{} [{}] {}", source, code, message);
				break;
			case ERROR:
				logger.error("{} [{}] {}", source, code, message);
				break;
			case INFO:
				logger.info("{} [{}] {}", source, code, message);
				break;
			default:
				logger.debug("{} [{}] {}", source, code, message);
				break;
		}
	}
}
