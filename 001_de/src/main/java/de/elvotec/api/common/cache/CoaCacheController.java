package de.elvotec.api.common.cache;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.CoaCacheException;

/**
 * A cache of objects for the public API: keys, binding, lookup, fetching through a fetcher,
 * dependencies and invalidation.
 */
public interface CoaCacheController {

	CoaCacheKey createKey(String key);

	void addDependency(CoaSession session, CoaCacheKey key, CoaCacheEntryDependency dependency);

	void changeEstimatedBytes(CoaSession session, CoaCacheKey key, int estimatedBytes);

	void invalidate(CoaSession session, CoaCacheKey key);

	/**
	 * Only lookup and fetch declare CoaCacheException; the other calls declare no checked
	 * exception.
	 */
	Object lookup(CoaSession session, CoaCacheKey key) throws CoaCacheException;

	Object remove(CoaSession session, CoaCacheKey key);

	long getEstimatedBytes(CoaSession session, CoaCacheKey cacheKey);

	/**
	 * estimatedBytes is an int per entry, while getEstimatedBytes returns a long.
	 */
	void bind(CoaSession session, CoaCacheKey key, Object object, int estimatedBytes, long cachingtime, CoaCacheEntryProperties properties);

	Object fetch(CoaSession session, CoaCacheKey key, CoaCacheFetcher fetcher) throws CoaCacheException;

	/**
	 * @return the kind of cache this controller works on
	 */
	int getType();
}
