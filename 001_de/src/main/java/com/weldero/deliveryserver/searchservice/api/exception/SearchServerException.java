package com.weldero.deliveryserver.searchservice.api.exception;

/**
 * A search server can not be started, stopped or used.
 */
public class SearchServerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message-only form, for failures with no underlying exception to wrap.
     */
    public SearchServerException(String message) {
        super(message);
    }

    public SearchServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
