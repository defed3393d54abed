/*
 * Formats each log line and writes it to standard error and, while started with a configuration,
 * to the file chosen for the logger. Every entry point is synchronized on the class, so started,
 * the configuration and the open writers are shared under one lock; start hands in the
 * configuration and stop closes all files.
 */
package de.elvotec.logging.impl;

import de.elvotec.logging.model.Level;
import de.elvotec.logging.model.LoggerIdFile;
import de.elvotec.logging.model.LoggerServiceConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes log lines to the standard error stream and, while started (from the beginning, until
 * {@link #stop()}), to the root log file of the configuration (or the file of the logger, if it
 * has one). A file that grows past the
 * configured size is renamed to "NAME.1" and started anew.
 */
public final class LogWriter {

	private static LoggerServiceConfiguration configuration = LoggerFactorySupport.getConfiguration();
	private static boolean started = true;
	/**
	 * One appending UTF-8 writer per log file, opened on the first line for that file and kept
	 * open until the file is rolled over or stop is called.
	 */
	private static final Map<File, Writer> WRITERS = new HashMap<>();

	private LogWriter() {
	}

	static synchronized void start(LoggerServiceConfiguration loggerServiceConfiguration) {
		configuration = loggerServiceConfiguration;
		started = true;
	}

	static synchronized void stop() {
		started = false;
		for (Writer writer : WRITERS.values()) {
			try {
				writer.close();
			} catch (IOException ex) {
				System.err.println("log file not closed: " + ex);
			}
		}
		WRITERS.clear();
	}

	static synchronized void write(LoggerImpl logger, Level level, String message, Throwable throwable, String mdc) {
		StringBuilder sb = new StringBuilder(128);
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()));
		sb.append(' ').append(level.name());
		sb.append(" [").append(Thread.currentThread().getName()).append("] ");
		sb.append(logger.getName());
		if (mdc != null) {
			sb.append(' ').append(mdc);
		}
		// The location lookup walks a fresh stack trace on every line, so it costs time only when
		// the configuration asks for it.
		if (configuration != null && configuration.isDetectLocation()) {
			sb.append(' ').append(location());
		}
		sb.append(" - ").append(message);
		if (throwable != null) {
			StringWriter sw = new StringWriter();
			throwable.printStackTrace(new PrintWriter(sw));
			sb.append(System.lineSeparator()).append(sw.toString().trim());
		}
		String line = sb.toString();
		System.err.println(line);
		if (started && configuration != null) {
			writeFile(fileOf(logger), line);
		}
	}

	private static File fileOf(LoggerImpl logger) {
		// The first entry for this logger id that has a file wins; otherwise the root file is
		// used, and if that is null writeFile writes nothing.
		for (LoggerIdFile loggerIdFile : configuration.loggerIdFiles()) {
			if (loggerIdFile.getLoggerId().equals(logger.getLoggerId()) && loggerIdFile.getLogFile() != null) {
				return loggerIdFile.getLogFile();
			}
		}
		return configuration.getRootLogFile();
	}

	private static void writeFile(File file, String line) {
		if (file == null) {
			return;
		}
		try {
			long max = configuration.getFileSize() == null ? 0 : configuration.getFileSize().getSize();
			// Rollover, e.g. with a maximum of 10 MB and a file of 10.5 MB: the open writer is
			// closed, an old NAME.1 is deleted, the file becomes NAME.1 and the writer below opens
			// a new empty NAME. No size or a maximum of 0 turns this off.
			if (max > 0 && file.length() > max) {
				Writer old = WRITERS.remove(file);
				if (old != null) {
					old.close();
				}
				File backup = new File(file.getPath() + ".1");
				backup.delete();
				file.renameTo(backup);
			}
			Writer writer = WRITERS.get(file);
			if (writer == null) {
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
				WRITERS.put(file, writer);
			}
			writer.write(line);
			writer.write(System.lineSeparator());
			writer.flush();
		} catch (IOException ex) {
			System.err.println("log file " + file + " not written: " + ex);
		}
	}

	private static String location() {
		// Returns the first frame outside the logging package, that is the code that called the
		// logger, as Class.method(line).
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			if (!element.getClassName().startsWith("de.elvotec.logging.")) {
				return element.getClassName() + "." + element.getMethodName() + "(" + element.getLineNumber() + ")";
			}
		}
		return "?";
	}
}
