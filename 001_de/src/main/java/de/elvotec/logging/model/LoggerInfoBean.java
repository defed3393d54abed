package de.elvotec.logging.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the messages written at the levels WARN and above since the start.
 */
public final class LoggerInfoBean {

	/**
	 * Process-wide counters; nothing here resets them.
	 */
	private static final AtomicLong FATAL = new AtomicLong();
	private static final AtomicLong CRITICAL = new AtomicLong();
	private static final AtomicLong ERROR = new AtomicLong();
	private static final AtomicLong WARN = new AtomicLong();

	private LoggerInfoBean() {
	}

	/**
	 * Counts one message of the given level.
	 */
	public static void count(Level level) {
		// Counted whether or not a logger writes the message; levels below WARN are not counted.
		switch (level) {
			case FATAL: FATAL.incrementAndGet(); break;
			case CRITICAL: CRITICAL.incrementAndGet(); break;
			case ERROR: ERROR.incrementAndGet(); break;
			case WARN: WARN.incrementAndGet(); break;
			default: break;
		}
	}

	public static long getFatalCount() {
		return FATAL.get();
	}

	public static long getCriticalCount() {
		return CRITICAL.get();
	}

	public static long getErrorCount() {
		return ERROR.get();
	}

	public static long getWarnCount() {
		return WARN.get();
	}
}
