package de.elvotec.liveserver.lock.api;

import de.elvotec.util.discovery.ServiceMBean;

/**
 * Management interface of the lock service: what it counted since the start.
 */
public interface DSLockServiceMBean extends ServiceMBean {

    /**
     * @return the number of lock requests
     */
    long getTotalTryLock();

    /**
     * @return the number of unlocks
     */
    long getTotalUnlock();

    /**
     * @return the number of lock requests that were not granted
     */
    long getTotalLockNotGranted();
}
