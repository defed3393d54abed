package de.elvotec.liveserver.lock.api;

import de.elvotec.liveserver.lock.impl.LocalLockService;
import de.elvotec.liveserver.lock.impl.LockTable;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

/**
 * The lock service of the server (service LOCKSERVICE): in-memory locks of this JVM. The time a lock
 * request waits is the setting "reddot.lockservice.timeout" (milliseconds, default 60000).
 */
public class DSLockService extends DefaultService implements LockService {
    private final LockTable table = new LockTable(LocalLockService.DEFAULT_TIMEOUT_MILLIS);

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
        table.setTimeoutMillis(context.getLong("reddot.lockservice.timeout", LocalLockService.DEFAULT_TIMEOUT_MILLIS));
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
