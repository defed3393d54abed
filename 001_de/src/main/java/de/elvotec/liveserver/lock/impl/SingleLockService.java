package de.elvotec.liveserver.lock.impl;

import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.urn.api.URN;

/**
 * A lock service with a lock table of its own, for locks that hold within this JVM only and don't
 * mix with the locks of the server's lock service (e.g. while a database is created or opened).
 */
public class SingleLockService implements LockService {
    /**
     * A table of its own: a URN locked here neither blocks nor shows up in LocalLockService, even
     * for the same URN.
     */
    private final LockTable table = new LockTable(LocalLockService.DEFAULT_TIMEOUT_MILLIS);

    public void lock(URN urn, LockType lockType) {
        table.lock(urn, lockType);
    }

    public void unlock(URN urn) {
        table.unlock(urn);
    }

    public boolean isLocked(URN urn) {
        return table.isLocked(urn);
    }
}
