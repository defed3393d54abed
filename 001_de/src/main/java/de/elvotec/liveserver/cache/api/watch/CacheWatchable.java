package de.elvotec.liveserver.cache.api.watch;

/**
 * A cache the cache watch dog keeps small: it is processed regularly and when memory runs short.
 */
public interface CacheWatchable {

    /**
     * Used in the watch dog's log message when processing this cache fails.
     */
    String getName();

    /**
     * Frees entries as the context asks.
     */
    void process(CacheWatchContext cacheWatchContext);
}
