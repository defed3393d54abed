package de.elvotec.liveserver.lock.api;

import de.elvotec.liveserver.lock.impl.LocalLockService;
import de.elvotec.liveserver.lock.impl.LockTable;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The lock service of the server (service LOCKSERVICE): in-memory locks of this JVM. The time a lock
 * request waits is the setting "reddot.lockservice.timeout" (milliseconds, default 60000). Its MBean
 * (name=DSLockServiceImpl) counts the lock requests, unlocks and locks not granted.
 */
public class DSLockService extends DefaultService implements LockService, DSLockServiceMBean {
    /**
     * Starts with the default timeout, so locks work before config runs.
     */
    private final LockTable table = new LockTable(LocalLockService.DEFAULT_TIMEOUT_MILLIS);
    private final AtomicLong totalTryLock = new AtomicLong();
    private final AtomicLong totalUnlock = new AtomicLong();
    private final AtomicLong totalLockNotGranted = new AtomicLong();

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        interConfig(context);
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        interConfig(context);
    }

    private void interConfig(ServiceConfiguration context) {
        // Read on config and on reconfig, so a new timeout applies to the running table.
        table.setTimeoutMillis(context.getLong("reddot.lockservice.timeout", LocalLockService.DEFAULT_TIMEOUT_MILLIS));
    }

    public void lock(URN urn, LockType lockType) {
        // Counted before the attempt, so refused requests are in the total too.
        totalTryLock.incrementAndGet();
        try {
            table.lock(urn, lockType);
        } catch (LockNotGrantedException e) {
            totalLockNotGranted.incrementAndGet();
            // Only LockNotGrantedException counts as not granted; it is rethrown after counting.
            throw e;
        }
    }

    public void unlock(URN urn) {
        // Counted before the table call, whatever that call does.
        totalUnlock.incrementAndGet();
        table.unlock(urn);
    }

    public boolean isLocked(URN urn) {
        return table.isLocked(urn);
    }

    public long getTotalTryLock() {
        return totalTryLock.get();
    }

    public long getTotalUnlock() {
        return totalUnlock.get();
    }

    public long getTotalLockNotGranted() {
        return totalLockNotGranted.get();
    }

    public String[] getKeyValues() {
        return null;
    }

    /**
     * @return the name of the MBean, as the thread monitor reads it
     */
    public String getServiceName() {
        // Must stay equal to the MBean name in the class comment.
        return "DSLockServiceImpl";
    }
}
