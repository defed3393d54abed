package de.elvotec.liveserver.urn.api;

/**
 * Thrown for a URN that is malformed or of an unknown type.
 */
public class InvalidURNException extends RuntimeException {
    /**
     * Unchecked, so parse and lookup callers need not declare it.
     */
    private static final long serialVersionUID = 1L;

    public InvalidURNException(String message) {
        super(message);
    }

    public InvalidURNException(String message, Throwable cause) {
        super(message, cause);
    }
}
