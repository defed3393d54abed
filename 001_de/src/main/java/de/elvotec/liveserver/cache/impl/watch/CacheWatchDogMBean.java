package de.elvotec.liveserver.cache.impl.watch;

import de.elvotec.util.discovery.ServiceMBean;

/**
 * Management interface of the cache watch dog: its memory limits and the memory the watched
 * caches use.
 */
public interface CacheWatchDogMBean extends ServiceMBean {

    /**
     * @return the size in bytes a cache may grow to before it is processed at once
     */
    long getWatcherUsedMem();

    /**
     * @return the size in bytes a cache is reduced to
     */
    long getWatcherMinMem();

    /**
     * @return the size in bytes of all watched caches together
     */
    long getTotalUsedMemory();
}
