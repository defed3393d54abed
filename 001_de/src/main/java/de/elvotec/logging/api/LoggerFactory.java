package de.elvotec.logging.api;

import de.elvotec.logging.impl.LoggerFactorySupport;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.logging.model.LoggerServiceConfiguration;

import java.util.Collection;
import java.util.Properties;

/**
 * Gives the loggers of the logging categories and holds the logging configuration.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	/**
	 * @return the logger of the category (one instance per id)
	 */
	public static Logger getLogger(LoggerId loggerId) {
		// Ids compare without case, so "Db" and "DB" give the same logger instance.
		return LoggerFactorySupport.getLogger(loggerId);
	}

	/**
	 * @return the logger of the category with the given name
	 */
	public static Logger getLogger(String name) {
		// A null name gives the logger with the empty name.
		return LoggerFactorySupport.getLogger(new LoggerId(name));
	}

	/**
	 * @return the live configuration; changes take effect with {@link #updateLoggerLevels()}
	 */
	public static LoggerServiceConfiguration getConfiguration() {
		// Always the same shared object, not a copy.
		return LoggerFactorySupport.getConfiguration();
	}

	/**
	 * Sets up the logging and starts writing the log files.
	 *
	 * @param properties optional settings "reddot.logging.category.NAME.level" (numeric) and
	 *                   "reddot.logging.maxsizeoffile"; may be null
	 * @throws NoSuchMethodException never in this implementation; kept for the callers
	 */
	public static void init(Properties properties) throws NoSuchMethodException {
		// Adds to the earlier configuration rather than replacing it. It also applies the levels
		// and starts file writing.
		LoggerFactorySupport.init(properties);
	}

	/**
	 * Applies the configured levels to all loggers.
	 */
	public static void updateLoggerLevels() {
		LoggerFactorySupport.updateLoggerLevels();
	}

	/**
	 * Starts writing the log files.
	 */
	public static void start() {
		LoggerFactorySupport.start();
	}

	/**
	 * Stops writing the log files and closes them; messages still go to standard error.
	 */
	public static void stop() {
		LoggerFactorySupport.stop();
	}

	/**
	 * @return all loggers handed out so far
	 */
	public static Collection<Logger> loggers() {
		// A snapshot copy; loggers created later are not in it.
		return LoggerFactorySupport.loggers();
	}
}
