package de.elvotec.liveserver.logging;

import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.model.Level;

/**
 * Logs the entry into and the exit from a block at one level, with the time taken, and measures
 * the block with the {@link ResponseTimer}.
 */
public final class TimerLogger {

	/**
	 * A timed block; closing it ends it.
	 */
	public static final class TimerBlock implements AutoCloseable {

		private final Logger logger;
		private final Level level;
		private final String point;
		private final ResponseTimeTransaction responseTimeTransaction;
		private Object result;
		private boolean closed;

		TimerBlock(Logger logger, Level level, String point, String message, Object[] args) {
			this.logger = logger;
			this.level = level;
			this.point = point;
			// Timing starts here, before the enter message, so the time logged at exit includes
			// the logging.
			this.responseTimeTransaction = ResponseTimer.beginTransaction(point);
			// A null logger is allowed: the block is then only timed, not logged.
			if (logger != null && logger.isLevelActive(level)) {
				// Empty or null message: only "enter" and the point are logged; args are passed
				// either way.
				logger.log(level, "enter " + point + (message == null || message.isEmpty() ? "" : " " + message), args);
			}
		}

		public ResponseTimeTransaction getResponseTimeTransaction() {
			return responseTimeTransaction;
		}

		/**
		 * @return the time (ms) since the block was entered
		 */
		public long getCurrentTime() {
			return responseTimeTransaction.getDuration();
		}

		public void setResult(Object result) {
			this.result = result;
		}

		@Override
		public void close() {
			// Closing twice is harmless: exit() followed by a try-with-resources close ends the
			// transaction and logs the exit only once.
			if (closed) {
				return;
			}
			closed = true;
			ResponseTimer.endTransaction(responseTimeTransaction);
			if (logger != null && logger.isLevelActive(level)) {
				// result is null unless setResult was called before close.
				logger.log(level, "exit {} time={}ms result={}", point, responseTimeTransaction.getDuration(), result);
			}
		}
	}

	private TimerLogger() {
	}

	public static TimerBlock enterTrace(Logger logger, String point, String message, Object... args) {
		return new TimerBlock(logger, Level.TRACE, point, message, args);
	}

	public static TimerBlock enterDebug(Logger logger, String point, String message, Object... args) {
		return new TimerBlock(logger, Level.DEBUG, point, message, args);
	}

	public static TimerBlock enterInfo(Logger logger, String point, String message, Object... args) {
		return new TimerBlock(logger, Level.INFO, point, message, args);
	}

	/**
	 * Like {@link #enterInfo(Logger, String, String, Object...)}.
	 */
	public static TimerBlock enterLog(Logger logger, String point, String message, Object... args) {
		// Same level as enterInfo.
		return new TimerBlock(logger, Level.INFO, point, message, args);
	}

	/**
	 * Sets the result and closes the block.
	 */
	public static void exit(TimerBlock block, Object result) {
		// A null block is ignored, so exit may be called on a block that was never entered.
		if (block != null) {
			block.setResult(result);
			block.close();
		}
	}
}
