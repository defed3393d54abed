package de.elvotec.logging.api;

import de.elvotec.logging.model.Level;

/**
 * A logger of one logging category. Messages may hold "{}" placeholders that are replaced by the
 * arguments in order; a Throwable given after the message is written with its stack trace.
 */
public interface Logger {

	/**
	 * A block of work entered with {@link Logger#enter(Level, String, String, Object...)} and
	 * ended with {@link Logger#exit(Block, Object)}: remembers the level, the point name and the
	 * time it was entered.
	 */
	final class Block {

		private final Level level;
		private final String point;
		/**
		 * Taken when the block is constructed; getDuration measures wall-clock time from here.
		 */
		private final long startTime = System.currentTimeMillis();

		/**
		 * Normally made by enter; exit writes the point again and takes the level from here.
		 */
		public Block(Level level, String point) {
			this.level = level;
			this.point = point;
		}

		public Level getLevel() {
			return level;
		}

		public String getPoint() {
			return point;
		}

		/**
		 * @return the time (ms) since the block was entered
		 */
		public long getDuration() {
			// Based on the system clock, so setting the clock back while the block is open can
			// give a negative value.
			return System.currentTimeMillis() - startTime;
		}
	}

	String getName();

	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	/**
	 * True if a message of the given level would be written by this logger, i.e. it passes the
	 * threshold.
	 */
	boolean isLevelActive(Level level);

	/**
	 * Writes only if the level passes the logger's threshold; the args fill the "{}" placeholders
	 * in order.
	 */
	void log(Level level, String message, Object... args);

	/**
	 * The throwable is written with its stack trace after the formatted message.
	 */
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

	/**
	 * CRITICAL lies between ERROR and FATAL in the order of Level.
	 */
	void critical(String message, Object... args);

	void critical(String message, Throwable throwable, Object... args);

	/**
	 * FATAL is the most severe level and passes every threshold.
	 */
	void fatal(String message, Object... args);

	void fatal(String message, Throwable throwable, Object... args);

	/**
	 * Writes "enter &lt;point&gt; &lt;message&gt;" at the level.
	 *
	 * @param point name of the block, e.g. "Class.method"
	 * @return the block to hand to {@link #exit(Block, Object)}
	 */
	Block enter(Level level, String point, String message, Object... args);

	/**
	 * Writes "exit &lt;point&gt;" with the time taken and the result at the level of the block.
	 */
	void exit(Block block, Object result);

	/**
	 * Writes an exception that the caller deliberately ignores, with its stack trace, at level
	 * DEBUG.
	 */
	void ignore(String message, Throwable throwable, Object... args);

	/**
	 * Sets a value of the diagnostic context of the current thread; null or "" removes it.
	 */
	void mdcSet(String key, String value);

	/**
	 * @return a value of the diagnostic context of the current thread
	 */
	String mdcGet(String key);
}
