/*
 * Unchecked exception thrown when authentication fails, so the requested activity stops; it
 * carries the Authentication whose status and login describe the failure.
 */
package com.weldero.deliveryserver.authentication.api;

/**
 * The authentication has failed; the requested activity stops.
 */
public class AuthenticationFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Being transient, the Authentication is not serialized, so after deserialization
     * getAuthenticationObject returns null.
     */
    private final transient Authentication authentication;

    public AuthenticationFailedException(String message, Authentication authentication) {
        super(message);
        this.authentication = authentication;
    }

    public Authentication getAuthenticationObject() {
        return authentication;
    }
}
