package de.elvotec.api.common.cache;

/**
 * Fetches an object that is missing in the cache.
 */
public interface CoaCacheFetcher {

	Object fetchObject();

	long getCachingTime();

	int getEstimatedObjectBytes();

	CoaCacheEntryProperties getProperties();
}
