package de.elvotec.logging.model;

import ch.qos.logback.core.util.FileSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The configuration of the logging: the levels per logger, the root log file, its maximum size
 * and the switches for SAP logging and location detection.
 */
public class LoggerServiceConfiguration {

	/**
	 * Keyed by LoggerId, so names that differ only in case share one entry.
	 */
	private final Map<LoggerId, LoggerConfiguration> configurations = new ConcurrentHashMap<>();
	/**
	 * Scanned by LogWriter for each line; the first entry for a logger that has a file wins.
	 */
	private final List<LoggerIdFile> loggerIdFiles = new ArrayList<>();
	/**
	 * Default is logs/rde.log under the JVM temp directory.
	 */
	private File rootLogFile = new File(new File(System.getProperty("java.io.tmpdir"), "logs"), "rde.log");
	/**
	 * In bytes; a file larger than this is rolled over to NAME.1.
	 */
	private FileSize fileSize = new FileSize(1000000);
	private boolean sapActive;
	private boolean detectLocation;

	/**
	 * Adds the configuration, replacing one with the same logger id.
	 */
	public void addLoggerConfiguration(LoggerConfiguration loggerConfiguration) {
		configurations.put(loggerConfiguration.getLoggerId(), loggerConfiguration);
	}

	/**
	 * @return the configuration of the logger or null
	 */
	public LoggerConfiguration getLoggerConfiguration(LoggerId loggerId) {
		// ConcurrentHashMap.get throws on a null key, hence the check.
		return loggerId == null ? null : configurations.get(loggerId);
	}

	/**
	 * Removes all logger configurations.
	 */
	public void resetLoggerConfigurations() {
		configurations.clear();
	}

	public Iterator<LoggerConfiguration> iterator() {
		// Iterates over a copy, so callers may iterate while configurations change; removing
		// through it does not change this object.
		return new ArrayList<>(configurations.values()).iterator();
	}

	/**
	 * @return the loggers that write to files of their own
	 */
	public List<LoggerIdFile> loggerIdFiles() {
		// The live list, not a copy; changes apply from the next line written.
		return loggerIdFiles;
	}

	public File getRootLogFile() {
		return rootLogFile;
	}

	public void setRootLogFile(File rootLogFile) {
		this.rootLogFile = rootLogFile;
	}

	public FileSize getFileSize() {
		return fileSize;
	}

	public void setFileSize(FileSize fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isSapActive() {
		return sapActive;
	}

	public void setSapActive(boolean sapActive) {
		this.sapActive = sapActive;
	}

	public boolean isDetectLocation() {
		return detectLocation;
	}

	public void setDetectLocation(boolean detectLocation) {
		this.detectLocation = detectLocation;
	}
}
