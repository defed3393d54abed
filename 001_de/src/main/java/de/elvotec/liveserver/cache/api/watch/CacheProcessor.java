package de.elvotec.liveserver.cache.api.watch;

import de.elvotec.util.discovery.Service;

/**
 * Does the processing of one cache for the cache watch dog; follows the life cycle of its cache.
 */
public interface CacheProcessor extends Service {

    /**
     * Frees entries of its cache as the context asks; see CacheWatchContext for the sizes and
     * flags.
     */
    void process(CacheWatchContext cacheWatchContext);
}
