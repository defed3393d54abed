package de.elvotec.logging.impl;

import de.elvotec.logging.api.Logger;
import de.elvotec.logging.model.Level;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.logging.model.LoggerInfoBean;

import java.util.Map;
import java.util.TreeMap;

/**
 * Logger that formats its messages and hands them to the {@link LogWriter}.
 */
public class LoggerImpl implements Logger {

	/**
	 * One map per thread, shared by all loggers: a value set through one logger shows in every
	 * logger's lines on that thread. TreeMap keeps the printed keys in sorted order.
	 */
	private static final ThreadLocal<Map<String, String>> MDC = ThreadLocal.withInitial(TreeMap::new);

	private final LoggerId loggerId;
	/**
	 * volatile so a setLevel from another thread is seen without a lock. Level and flag are set
	 * one after the other, so a reader may briefly see the new level with the old flag.
	 */
	private volatile Level level;
	private volatile boolean active = true;

	public LoggerImpl(LoggerId loggerId, Level level) {
		this.loggerId = loggerId;
		this.level = level;
	}

	public LoggerId getLoggerId() {
		return loggerId;
	}

	/**
	 * Sets the threshold; a null level or inactive logger writes nothing.
	 */
	public void setLevel(Level level, boolean active) {
		this.level = level;
		this.active = active;
	}

	public Level getLevel() {
		return level;
	}

	@Override
	public String getName() {
		return loggerId.getName();
	}

	@Override
	public boolean isLevelActive(Level messageLevel) {
		// Read once, so a concurrent setLevel(null, ...) cannot change it between the null check
		// and the use.
		Level current = level;
		return active && current != null && current.isCovering(messageLevel);
	}

	@Override
	public boolean isTraceEnabled() {
		return isLevelActive(Level.TRACE);
	}

	@Override
	public boolean isDebugEnabled() {
		return isLevelActive(Level.DEBUG);
	}

	@Override
	public boolean isInfoEnabled() {
		return isLevelActive(Level.INFO);
	}

	@Override
	public boolean isWarnEnabled() {
		return isLevelActive(Level.WARN);
	}

	@Override
	public void log(Level messageLevel, String message, Object... args) {
		write(messageLevel, message, null, args);
	}

	@Override
	public void log(Level messageLevel, String message, Throwable throwable, Object... args) {
		write(messageLevel, message, throwable, args);
	}

	@Override
	public void log(String message, Object... args) {
		write(Level.INFO, message, null, args);
	}

	@Override
	public void log(String message, Throwable throwable, Object... args) {
		write(Level.INFO, message, throwable, args);
	}

	@Override
	public void trace(String message, Object... args) {
		write(Level.TRACE, message, null, args);
	}

	@Override
	public void trace(String message, Throwable throwable, Object... args) {
		write(Level.TRACE, message, throwable, args);
	}

	@Override
	public void debug(String message, Object... args) {
		write(Level.DEBUG, message, null, args);
	}

	@Override
	public void debug(String message, Throwable throwable, Object... args) {
		write(Level.DEBUG, message, throwable, args);
	}

	@Override
	public void info(String message, Object... args) {
		write(Level.INFO, message, null, args);
	}

	@Override
	public void info(String message, Throwable throwable, Object... args) {
		write(Level.INFO, message, throwable, args);
	}

	@Override
	public void warn(String message, Object... args) {
		write(Level.WARN, message, null, args);
	}

	@Override
	public void warn(String message, Throwable throwable, Object... args) {
		write(Level.WARN, message, throwable, args);
	}

	@Override
	public void error(String message, Object... args) {
		write(Level.ERROR, message, null, args);
	}

	@Override
	public void error(String message, Throwable throwable, Object... args) {
		write(Level.ERROR, message, throwable, args);
	}

	@Override
	public void critical(String message, Object... args) {
		write(Level.CRITICAL, message, null, args);
	}

	@Override
	public void critical(String message, Throwable throwable, Object... args) {
		write(Level.CRITICAL, message, throwable, args);
	}

	@Override
	public void fatal(String message, Object... args) {
		write(Level.FATAL, message, null, args);
	}

	@Override
	public void fatal(String message, Throwable throwable, Object... args) {
		write(Level.FATAL, message, throwable, args);
	}

	@Override
	public Block enter(Level messageLevel, String point, String message, Object... args) {
		// The point becomes part of the message before formatting, so a "{}" in it takes an
		// argument. enter(l, "a{}", "x={}", 5) writes "enter a5 x={}".
		write(messageLevel, "enter " + point + (message == null || message.isEmpty() ? "" : " " + message), null, args);
		// Made after the enter line is written, so the duration starts after that write.
		return new Block(messageLevel, point);
	}

	@Override
	public void exit(Block block, Object result) {
		if (block != null) {
			// Passed as one array so the values fill the three placeholders. An Object[] result
			// prints its elements through deepToString.
			write(block.getLevel(), "exit {} time={}ms result={}", null,
					new Object[] { block.getPoint(), block.getDuration(), result });
		}
	}

	@Override
	public void ignore(String message, Throwable throwable, Object... args) {
		write(Level.DEBUG, "ignored: " + message, throwable, args);
	}

	@Override
	public void mdcSet(String key, String value) {
		if (value == null || value.isEmpty()) {
			MDC.get().remove(key);
		} else {
			MDC.get().put(key, value);
		}
	}

	@Override
	public String mdcGet(String key) {
		return MDC.get().get(key);
	}

	private void write(Level messageLevel, String message, Throwable throwable, Object[] args) {
		// Counted before the level check, so the counts include messages this logger drops.
		LoggerInfoBean.count(messageLevel);
		if (!isLevelActive(messageLevel)) {
			return;
		}
		Map<String, String> mdc = MDC.get();
		// The context prints as e.g. "{job=7, user=a}"; an empty context adds nothing to the line.
		LogWriter.write(this, messageLevel, format(message, args), throwable, mdc.isEmpty() ? null : mdc.toString());
	}

	/**
	 * Replaces each "{}" in the message by the next argument; a trailing Throwable argument
	 * that has no placeholder is appended.
	 */
	static String format(String message, Object[] args) {
		// A null message prints as "null".
		String text = String.valueOf(message);
		if (args == null || args.length == 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length() + 32);
		int argIndex = 0;
		int pos = 0;
		while (pos < text.length()) {
			int found = text.indexOf("{}", pos);
			// Extra placeholders stay as literal "{}", and arguments beyond the placeholders are
			// not written: format("a {} b {}", [1]) gives "a 1 b {}".
			if (found < 0 || argIndex >= args.length) {
				break;
			}
			sb.append(text, pos, found).append(toText(args[argIndex++]));
			// Skips the two placeholder characters; the text after the last filled placeholder is
			// appended after the loop.
			pos = found + 2;
		}
		sb.append(text.substring(pos));
		return sb.toString();
	}

	private static String toText(Object arg) {
		if (arg instanceof Object[]) {
			// Object arrays print their elements, nested arrays included; primitive arrays fall
			// through to String.valueOf.
			return java.util.Arrays.deepToString((Object[]) arg);
		}
		return String.valueOf(arg);
	}
}
