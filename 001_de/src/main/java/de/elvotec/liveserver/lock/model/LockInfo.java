/*
 * Pairs a Lock with the time it was granted.
 */
package de.elvotec.liveserver.lock.model;

import java.io.Serializable;

/**
 * A lock held, with the time it was granted.
 */
public class LockInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Lock lock;
    private final long grantedAt;

    public LockInfo(Lock lock, long grantedAt) {
        this.lock = lock;
        this.grantedAt = grantedAt;
    }

    public Lock getLock() {
        return lock;
    }

    public long getGrantedAt() {
        return grantedAt;
    }

    @Override
    public String toString() {
        // Shows only the lock, not the grant time; a null lock makes this throw a
        // NullPointerException.
        return lock.toString();
    }
}
