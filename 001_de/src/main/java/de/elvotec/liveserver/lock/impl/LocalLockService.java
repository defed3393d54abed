package de.elvotec.liveserver.lock.impl;

import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.urn.api.URN;

/**
 * Locks that hold within this JVM only (not across the cluster).
 */
public final class LocalLockService implements LockService {
    /** how long a lock request waits before it fails */
    public static final long DEFAULT_TIMEOUT_MILLIS = 60000L;

    /**
     * Created when the class loads; every caller shares it and so shares one lock table.
     */
    private static final LocalLockService INSTANCE = new LocalLockService();

    /**
     * Every request of this service waits at most 60000 ms, that is one minute.
     */
    private final LockTable table = new LockTable(DEFAULT_TIMEOUT_MILLIS);

    /**
     * Private, so getInstance is the only way to this table.
     */
    private LocalLockService() {
    }

    public static LocalLockService getInstance() {
        return INSTANCE;
    }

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
