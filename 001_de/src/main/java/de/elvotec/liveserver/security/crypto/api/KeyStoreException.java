package de.elvotec.liveserver.security.crypto.api;

/**
 * Thrown when a key store can't read or write a key.
 */
public class KeyStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public KeyStoreException(String message) {
        super(message);
    }

    /**
     * Keeps the cause for the log.
     */
    public KeyStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
