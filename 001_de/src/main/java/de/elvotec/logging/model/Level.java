package de.elvotec.logging.model;

/**
 * Log levels, ordered from the least to the most severe. The ordinal is the numeric level used
 * in the settings (for example "3" is {@link #WARN}).
 */
public enum Level {
	/**
	 * The order is the meaning. isCovering and the numeric settings use the ordinal, so inserting
	 * or moving a constant changes configured levels.
	 */
	TRACE, DEBUG, INFO, WARN, ERROR, CRITICAL, FATAL;

	/**
	 * @param level numeric level (the ordinal)
	 * @return the level with that number
	 * @throws IllegalArgumentException for a number out of range
	 */
	public static Level valueOf(int level) {
		Level[] levels = values();
		if (level < 0 || level >= levels.length) {
			throw new IllegalArgumentException("no level " + level);
		}
		return levels[level];
	}

	/**
	 * @param other level of a message
	 * @return true if a message of level other passes a threshold of this level
	 */
	public boolean isCovering(Level other) {
		// A WARN threshold passes WARN, ERROR, CRITICAL and FATAL; a null message level never
		// passes.
		return other != null && other.ordinal() >= ordinal();
	}
}
