package de.elvotec.liveserver.cache.api.watch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Register of the caches that are no service of the cache watch dog's own; the watch dog processes
 * them with its registered caches.
 */
public final class CacheWatcher {
    private static final List<CacheWatchable> WATCHABLES = new CopyOnWriteArrayList<CacheWatchable>();

    private CacheWatcher() {
    }

    public static void register(CacheWatchable watchable) {
        // Null is ignored, and a cache already registered (by equals) is not added a second time.
        if (watchable != null && !WATCHABLES.contains(watchable)) {
            WATCHABLES.add(watchable);
        }
    }

    public static void unregister(CacheWatchable watchable) {
        WATCHABLES.remove(watchable);
    }

    public static List<CacheWatchable> getWatchables() {
        // Returns a copy, so callers may iterate or change it without touching the register.
        return new ArrayList<CacheWatchable>(WATCHABLES);
    }
}
