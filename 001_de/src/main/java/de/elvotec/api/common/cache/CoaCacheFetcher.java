package de.elvotec.api.common.cache;

/**
 * Fetches an object that is missing in the cache.
 */
public interface CoaCacheFetcher {

	/**
	 * Called when the object is missing in the cache; it may throw CoaCacheException.
	 */
	Object fetchObject() throws de.elvotec.api.exception.CoaCacheException;

	long getCachingTime();

	int getEstimatedObjectBytes();

	CoaCacheEntryProperties getProperties();
}
