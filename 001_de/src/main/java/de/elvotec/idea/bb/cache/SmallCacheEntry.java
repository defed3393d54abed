package de.elvotec.idea.bb.cache;

/**
 * An entry of a cache as seen from outside the cache: key, value, size and validity.
 */
public interface SmallCacheEntry {

	/**
	 * SmallCache stores the entry under this key.
	 */
	String getKey();

	Object getValue();

	/**
	 * @return the estimated size of the value in bytes
	 */
	long getSize();

	boolean isValid();

	long getLastUseTime();

	/**
	 * @return a short description of the entry for logs
	 */
	String getShortLogString();

	/**
	 * Releases the value of the entry.
	 */
	void destroy();
}
