package com.weldero.deliveryserver.taskqueue.model;

/**
 * A record that reports an error of the search engine instead of a hit. The error code and detail
 * are kept as the attributes "error-code" and "error-detail".
 */
public class ErrorRecord extends DocumentRecord {

    private static final long serialVersionUID = 1L;

    /** Attribute that holds the error code. */
    public static final String ERRORCODE = "error-code";

    /** Attribute that holds the error detail. */
    public static final String ERRORDETAIL = "error-detail";

    /**
     * A record that reports no error yet.
     */
    public ErrorRecord() {
        super();
    }

    public ErrorRecord(String errorCode) {
        this(errorCode, null);
    }

    public ErrorRecord(String errorCode, String detail) {
        super();
        setError(errorCode, detail);
    }

    /**
     * Sets the error this record reports.
     */
    public final void setError(String errorCode, String detail) {
        // Replaces any earlier code. A null code is stored as a one-element array holding null,
        // which getErrorReported() treats as no error.
        getAttributes().put(ERRORCODE, new String[] {errorCode});
        // A null detail leaves any earlier detail in place.
        if (detail != null) {
            getAttributes().put(ERRORDETAIL, new String[] {detail});
        }
    }

    /**
     * @return true if an error code is set
     */
    public boolean getErrorReported() {
        String[] code = getAttributes().get(ERRORCODE);
        // The attribute map is open to callers, so an empty array or a null element is possible
        // and counts as no error.
        return code != null && code.length > 0 && code[0] != null;
    }
}
