package de.elvotec.liveserver.lock.impl;

import de.elvotec.liveserver.lock.model.LockInfo;
import de.elvotec.liveserver.lock.model.LockOwner;

import java.io.Serializable;

/**
 * Selects locks, e.g. those to release.
 */
public interface LockInfoFilter extends Serializable {

    /**
     * @return true if the lock is selected
     */
    boolean filter(LockInfo lockInfo, LockOwner lockOwner);
}
