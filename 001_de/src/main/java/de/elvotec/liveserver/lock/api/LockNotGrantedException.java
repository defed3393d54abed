package de.elvotec.liveserver.lock.api;

import de.elvotec.liveserver.urn.api.URN;

/**
 * Thrown when a lock cannot be obtained in time. The message names the locked resource.
 */
public class LockNotGrantedException extends RuntimeException {
    /**
     * Serialized form version; changing it makes instances written before unreadable.
     */
    private static final long serialVersionUID = 1L;

    public LockNotGrantedException(String message) {
        super(message);
    }

    public LockNotGrantedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * String.valueOf gives the message "null" for a null URN instead of failing.
     */
    public LockNotGrantedException(URN urn) {
        super(String.valueOf(urn));
    }
}
