package de.elvotec.liveserver.logging.systemevent;

import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.logging.model.LoggerConfiguration;
import de.elvotec.logging.model.LoggerId;

/**
 * Logs events of the system (cache clean-ups, registry reads, ...) to the logger "SYSTEMEVENT",
 * which writes level INFO unless configured otherwise.
 */
public final class SystemEventLogger {

	/** Id of the system event logger. */
	public static final LoggerId SYSTEMEVENT = new LoggerId("SYSTEMEVENT");

	private static final Logger logger;

	static {
		// Adds the INFO default only when nothing is configured for SYSTEMEVENT, so a configured
		// level wins.
		if (LoggerFactory.getConfiguration().getLoggerConfiguration(SYSTEMEVENT) == null) {
			LoggerConfiguration configuration = new LoggerConfiguration();
			configuration.setLoggerId(SYSTEMEVENT);
			configuration.setLevel(Level.INFO);
			configuration.setActive(true);
			LoggerFactory.getConfiguration().addLoggerConfiguration(configuration);
		}
		// Runs once, when the class is first used; every info and warn goes through this one
		// logger.
		logger = LoggerFactory.getLogger(SYSTEMEVENT);
		LoggerFactory.updateLoggerLevels();
	}

	private SystemEventLogger() {
	}

	public static void info(String message, Object... args) {
		logger.info(message, args);
	}

	public static void warn(String message, Object... args) {
		logger.warn(message, args);
	}
}
