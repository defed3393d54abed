package de.elvotec.api.common.cache;

import java.util.Iterator;

/**
 * The properties of a cache entry: its dependencies and its scope.
 */
public interface CoaCacheEntryProperties {

	/** How long a cache entry lives beyond its caching time. */
	enum CacheScope {
		/** the entry lives for the current request */
		REQUEST,
		/** the entry lives with the session */
		SESSION,
		/** the entry is shared by the server */
		SERVER
	}

	void addCoaCacheDependency(CoaCacheEntryDependency dependency);

	/**
	 * A raw Iterator, so its elements need a cast to CoaCacheEntryDependency.
	 */
	Iterator dependenciesIterator();

	void setCacheScope(CacheScope scope);

	CacheScope getCacheScope();
}
