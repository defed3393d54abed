/*
 * Cache contract for the object naming service: binding objects with optional lifetime, penalty,
 * scope and creation time, and fetching an object for a key with a fetching context.
 */
package de.elvotec.idea.bb.cache.ons;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.Cache;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.SmallCacheEntry;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface SimpleObjectNamingService extends Cache {

	/**
	 * Returns the SmallCacheEntry created for the binding.
	 */
	SmallCacheEntry bind(String key, Object object);

    /**
     * The full form, taking a time to live, a creation penalty, a scope and an explicit creation
     * time.
     */
    Object bind(String key, Object object, long timeToLive, CacheConstants.CreationPenalty creationPenalty, CacheConstants.CacheScope scope, long creationTime);

	Object bind(String key, Object object, CacheConstants.CacheScope scope);

    /**
	 * @param <T>
	 * @param key
	 * @param context
	 * @return bound Object
	 */
	 <T> T fetch(String key, ObjectFetchingContext context);
}
