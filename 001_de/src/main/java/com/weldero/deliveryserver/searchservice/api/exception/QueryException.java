package com.weldero.deliveryserver.searchservice.api.exception;

/**
 * A query of a search server failed.
 */
public class QueryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The only constructor takes a cause along with the message.
     */
    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
