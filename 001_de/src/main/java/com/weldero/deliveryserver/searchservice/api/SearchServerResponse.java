package com.weldero.deliveryserver.searchservice.api;

/**
 * The result of a search server command.
 */
public class SearchServerResponse {

    private final int resultCode;

    private final String error;

    private final Throwable exception;

    public SearchServerResponse(int resultCode, String error, Throwable exception) {
        this.resultCode = resultCode;
        this.error = error;
        this.exception = exception;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * @return the error message, or null
     */
    public String getError() {
        return error;
    }

    /**
     * @return the exception of the command, or null
     */
    public Throwable getException() {
        return exception;
    }

    /**
     * @return true if the command reported an error
     */
    public boolean hasError() {
        // An error is either a message or an exception. The result code alone never counts, so a
        // nonzero code with neither reports no error.
        return error != null || exception != null;
    }

    @Override
    public String toString() {
        return "SearchServerResponse{resultCode=" + resultCode + ",error=" + error + ",exception=" + exception + '}';
    }
}
