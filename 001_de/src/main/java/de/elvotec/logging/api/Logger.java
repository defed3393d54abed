package de.elvotec.logging.api;

import de.elvotec.logging.model.Level;

/**
 * A logger of one logging category. Messages may hold "{}" placeholders that are replaced by the
 * arguments in order; a Throwable given after the message is written with its stack trace.
 */
public interface Logger {

	String getName();

	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	boolean isLevelActive(Level level);

	void log(Level level, String message, Object... args);

	void log(Level level, String message, Throwable throwable, Object... args);

	/**
	 * Writes the message at level INFO.
	 */
	void log(String message, Object... args);

	/**
	 * Writes the message and the throwable at level INFO.
	 */
	void log(String message, Throwable throwable, Object... args);

	void trace(String message, Object... args);

	void trace(String message, Throwable throwable, Object... args);

	void debug(String message, Object... args);

	void debug(String message, Throwable throwable, Object... args);

	void info(String message, Object... args);

	void info(String message, Throwable throwable, Object... args);

	void warn(String message, Object... args);

	void warn(String message, Throwable throwable, Object... args);

	void error(String message, Object... args);

	void error(String message, Throwable throwable, Object... args);

	void critical(String message, Object... args);

	void critical(String message, Throwable throwable, Object... args);

	void fatal(String message, Object... args);

	void fatal(String message, Throwable throwable, Object... args);

	/**
	 * Sets a value of the diagnostic context of the current thread; null or "" removes it.
	 */
	void mdcSet(String key, String value);

	/**
	 * @return a value of the diagnostic context of the current thread
	 */
	String mdcGet(String key);
}
