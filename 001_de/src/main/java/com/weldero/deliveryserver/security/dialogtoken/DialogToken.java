package com.weldero.deliveryserver.security.dialogtoken;

import java.io.Serializable;

/**
 * A random token that a dialog sends back with each request (parameter "txDialogToken"), so that
 * only pages this server rendered for the session can post to it.
 */
public class DialogToken implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Name of the request parameter that carries the token. */
    public static final String REQUESTPARAMETER = "txDialogToken";

    /** Placeholder written into pages; it is replaced by the token when the page is printed. */
    public static final String PLACEHOLDER = "#rde1738token#";

    /** Request parameter pair (name, placeholder) for URLs built before the token is known. */
    public static final String[] REQUESTPARAMETERPLACEHODLER = {REQUESTPARAMETER, PLACEHOLDER};

    private final String value;

    /**
     * Milliseconds since the epoch, as from System.currentTimeMillis; isExpired compares against
     * it.
     */
    private final long creationTime;

    public DialogToken(String value, long creationTime) {
        this.value = value;
        this.creationTime = creationTime;
    }

    public String getValue() {
        return value;
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * @param maxAge the lifetime in ms, 0 or less for unlimited
     * @return true if the token is older than the lifetime
     */
    public boolean isExpired(long maxAge) {
        // E.g. with maxAge 60000, a token made 61000 ms ago is expired, while one made exactly
        // 60000 ms ago is not. With maxAge 0 a token never expires.
        return maxAge > 0 && System.currentTimeMillis() - creationTime > maxAge;
    }

    /**
     * @return the token value
     */
    @Override
    public String toString() {
        // Must stay the bare value, because callers put toString into pages and URLs.
        return value;
    }
}
