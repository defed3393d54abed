package de.elvotec.logging.model;

import java.io.Serializable;

/**
 * Configuration of one logger: its id, its level and whether it is active.
 */
public class LoggerConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private LoggerId loggerId;
	private Level level;
	/**
	 * False by default; a configuration built without setActive(true) writes nothing.
	 */
	private boolean active;

	public LoggerConfiguration() {
	}

	/**
	 * Copy constructor.
	 */
	public LoggerConfiguration(LoggerConfiguration other) {
		// The LoggerId object is shared, not copied; it has no setters.
		this.loggerId = other.loggerId;
		this.level = other.level;
		this.active = other.active;
	}

	public LoggerId getLoggerId() {
		return loggerId;
	}

	public void setLoggerId(LoggerId loggerId) {
		this.loggerId = loggerId;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return true if this logger is active and writes messages of the given level
	 */
	public boolean isLevelActive(Level messageLevel) {
		return active && level != null && level.isCovering(messageLevel);
	}

	@Override
	public String toString() {
		// Gives e.g. "DB=WARN (inactive)".
		return loggerId + "=" + level + (active ? "" : " (inactive)");
	}
}
