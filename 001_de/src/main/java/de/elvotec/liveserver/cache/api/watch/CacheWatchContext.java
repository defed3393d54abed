package de.elvotec.liveserver.cache.api.watch;

import de.elvotec.logging.api.Logger;

/**
 * What the cache watch dog asks of one run over the caches: the size a cache should shrink to, whether
 * the run is forced (memory short or asked for), whether valid entries are checked too, and the logger.
 */
public class CacheWatchContext {
    /**
     * All fields are final, so the watch dog builds one context per run and hands the same
     * instance to every cache of that run.
     */
    private final Logger logger;
    private final long minMem;
    private final boolean force;
    private final boolean handleValidEntries;

    /**
     * @param minMem the size in bytes a cache is reduced to
     */
    public CacheWatchContext(Logger logger, long minMem, boolean force, boolean handleValidEntries) {
        this.logger = logger;
        this.minMem = minMem;
        this.force = force;
        this.handleValidEntries = handleValidEntries;
    }

    public Logger getLogger() {
        return logger;
    }

    public long getMinMem() {
        return minMem;
    }

    /**
     * True when the run was started by CacheWatchDog.awake() rather than by the interval.
     */
    public boolean isForce() {
        return force;
    }

    /**
     * @return true if valid entries are checked (e.g. for changed files) as well as invalid ones
     */
    public boolean handleValidEntries() {
        return handleValidEntries;
    }
}
