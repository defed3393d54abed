package com.weldero.deliveryserver.searchservice.api.exception;

/**
 * A search server or directory is configured wrongly.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as cause for logging and inspection.
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
