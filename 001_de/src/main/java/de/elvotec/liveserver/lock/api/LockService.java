package de.elvotec.liveserver.lock.api;

import de.elvotec.liveserver.urn.api.URN;

/**
 * Locks resources named by URNs for the calling thread. Locks are reentrant; each lock must be
 * released by one unlock of the same thread.
 */
public interface LockService {

    /**
     * Waits until the lock is granted.
     *
     * @throws LockNotGrantedException if the lock is not granted within the lock timeout
     */
    void lock(URN urn, LockType lockType);

    /**
     * Releases the last lock the calling thread took on the resource; does nothing if it holds none.
     */
    void unlock(URN urn);
}
