package com.weldero.deliveryserver.authentication.api;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/**
 * Base of the authentication methods: each method checks the request and reports the login it
 * found.
 */
public abstract class Authentication {

    /** Authentication status (result). */
    private AuthenticationConstants.AuthenticationStatus status = AuthenticationConstants.AuthenticationStatus.UNKNOWN;

    /** Login name. */
    private String authName;

    /** Password. */
    private String authPassword;

    public Authentication() {
        // init() is final, so this call from the constructor cannot run a subclass override before
        // that subclass's fields are set.
        init();
    }

    /**
     * Resets all members to their default values.
     */
    public final void init() {
        // Calling init() on an object that is used again drops the status, login and password of
        // the previous check.
        status = AuthenticationConstants.AuthenticationStatus.UNKNOWN;
        authName = null;
        authPassword = null;
    }

    /**
     * Checks the request.
     *
     * @param session the weblet session
     * @param request the request
     * @param webletResponse the response, may be null
     * @return the result of the authentication
     */
    public abstract AuthenticationConstants.AuthenticationStatus authenticate(WebletSession session, WebletRequest request, WebletResponse webletResponse);

    /**
     * @return the authentication method this class realizes
     */
    public abstract AuthenticationConstants.AuthenticationMethod getAuthenticationMethodAlias();

    /**
     * Only OK counts. PIPE, FAILED and UNKNOWN all give false, even though PIPE means an upstream
     * system passed the login through.
     */
    public boolean isAuthenticated() {
        return status == AuthenticationConstants.AuthenticationStatus.OK;
    }

    public AuthenticationConstants.AuthenticationStatus getStatus() {
        return status;
    }

    public void setStatus(AuthenticationConstants.AuthenticationStatus status) {
        this.status = status;
    }

    /**
     * @return the login found by the authentication
     */
    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }
}
