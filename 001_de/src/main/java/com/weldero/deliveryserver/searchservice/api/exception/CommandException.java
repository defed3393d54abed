package com.weldero.deliveryserver.searchservice.api.exception;

/**
 * A search server command is not provided or failed.
 */
public class CommandException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandException(String message) {
        super(message);
    }

    /**
     * Wraps the underlying failure as cause so its stack trace is kept.
     */
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
