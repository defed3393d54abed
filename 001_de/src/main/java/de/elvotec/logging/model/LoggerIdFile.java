package de.elvotec.logging.model;

import java.io.File;

/**
 * A logger whose messages go to a file of its own.
 */
public class LoggerIdFile {

	private final LoggerId loggerId;
	/**
	 * A null file sends the logger's lines to the root log file.
	 */
	private File logFile;

	public LoggerIdFile(LoggerId loggerId, File logFile) {
		this.loggerId = loggerId;
		this.logFile = logFile;
	}

	public LoggerId getLoggerId() {
		return loggerId;
	}

	public File getLogFile() {
		return logFile;
	}

	public void setLogFile(File logFile) {
		this.logFile = logFile;
	}
}
