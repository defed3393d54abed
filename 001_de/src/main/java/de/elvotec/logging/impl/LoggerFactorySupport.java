/*
 * Holds the single configuration and one LoggerImpl per LoggerId: getLogger creates a logger on
 * first request and gives it its configured level, init reads settings from properties, and
 * updateLoggerLevels pushes the configuration to every logger created so far. start and stop only
 * pass on to LogWriter.
 */
package de.elvotec.logging.impl;

import ch.qos.logback.core.util.FileSize;

import de.elvotec.logging.api.Logger;
import de.elvotec.logging.model.Level;
import de.elvotec.logging.model.LoggerConfiguration;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.logging.model.LoggerServiceConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state behind {@link de.elvotec.logging.api.LoggerFactory}. A logger without configuration
 * writes WARN and above.
 */
public final class LoggerFactorySupport {

	/** Level of a logger that has no configuration. */
	public static final Level DEFAULT_LEVEL = Level.WARN;

	private static final LoggerServiceConfiguration CONFIGURATION = new LoggerServiceConfiguration();
	private static final Map<LoggerId, LoggerImpl> LOGGERS = new ConcurrentHashMap<>();

	private LoggerFactorySupport() {
	}

	public static Logger getLogger(LoggerId loggerId) {
		// computeIfAbsent builds and configures the logger at most once per id, so all callers of
		// the same id share one instance.
		return LOGGERS.computeIfAbsent(loggerId, id -> {
			LoggerImpl logger = new LoggerImpl(id, DEFAULT_LEVEL);
			apply(logger);
			return logger;
		});
	}

	public static LoggerServiceConfiguration getConfiguration() {
		return CONFIGURATION;
	}

	public static void init(Properties properties) {
		if (properties != null) {
			String prefix = "reddot.logging.category.";
			for (String key : properties.stringPropertyNames()) {
				if (key.startsWith(prefix) && key.endsWith(".level")) {
					// E.g. key reddot.logging.category.cache.level with value 3 gives name cache,
					// logger id CACHE and the level from Level.valueOf(3); a value that is no
					// integer is reported on standard error and skipped.
					String name = key.substring(prefix.length(), key.length() - ".level".length());
					try {
						LoggerConfiguration configuration = new LoggerConfiguration();
						configuration.setLoggerId(new LoggerId(name.toUpperCase(Locale.ENGLISH)));
						configuration.setLevel(Level.valueOf(Integer.parseInt(properties.getProperty(key).trim())));
						configuration.setActive(true);
						CONFIGURATION.addLoggerConfiguration(configuration);
					} catch (IllegalArgumentException ex) {
						System.err.println("logging: bad level in " + key + ": " + ex.getMessage());
					}
				}
			}
			String size = properties.getProperty("reddot.logging.maxsizeoffile");
			if (size != null) {
				CONFIGURATION.setFileSize(FileSize.valueOf(size));
			}
		}
		// Runs also without properties, so existing loggers get the configured levels and file
		// writing starts.
		updateLoggerLevels();
		start();
	}

	public static void updateLoggerLevels() {
		for (LoggerImpl logger : LOGGERS.values()) {
			apply(logger);
		}
	}

	private static void apply(LoggerImpl logger) {
		LoggerConfiguration configuration = CONFIGURATION.getLoggerConfiguration(logger.getLoggerId());
		// Without an entry the logger falls back to WARN and is set active.
		if (configuration == null) {
			logger.setLevel(DEFAULT_LEVEL, true);
		} else {
			logger.setLevel(configuration.getLevel(), configuration.isActive());
		}
	}

	public static void start() {
		LogWriter.start(CONFIGURATION);
	}

	public static void stop() {
		LogWriter.stop();
	}

	public static Collection<Logger> loggers() {
		return new ArrayList<>(LOGGERS.values());
	}
}
