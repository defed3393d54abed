package com.weldero.deliveryserver.rest.api;

/**
 * A REST request can not be handled or its result can not be formatted.
 */
public class RestControllerException extends Exception {

    private static final long serialVersionUID = 1L;

    public RestControllerException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, as RestFactory does for JSON and transform failures.
     */
    public RestControllerException(String message, Throwable cause) {
        super(message, cause);
    }
}
