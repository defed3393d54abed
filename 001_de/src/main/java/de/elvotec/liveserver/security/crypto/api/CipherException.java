package de.elvotec.liveserver.security.crypto.api;

/**
 * Thrown when encrypting or decrypting fails (wrong key or passphrase, damaged data, no system key).
 */
public class CipherException extends Exception {
    private static final long serialVersionUID = 1L;

    public CipherException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so the provider's error shows in the log.
     */
    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
