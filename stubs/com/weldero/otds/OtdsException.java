// Stand-in for the directory services (OTDS) client's exception.
package com.weldero.otds;

/**
 * An error of the directory services client, with an error code.
 */
public class OtdsException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Error code of a refused ticket or sign-in. */
    public static final int ERROR_NOT_SUPPORTED = 4713;

    private final int errorCode;

    public OtdsException(String message) {
        this(message, ERROR_NOT_SUPPORTED);
    }

    public OtdsException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
