package com.weldero.deliveryserver.authentication.api;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/**
 * Authenticates weblet sessions by the configured single sign-on methods (AUTHENTICATORSERVICE).
 */
public interface AuthenticatorService {

    /**
     * Tries the configured authentication methods in order until one logs the user in.
     *
     * @param session the weblet session
     * @param webletRequest the request
     * @param webletResponse the response
     */
    void authenticate(WebletSession session, WebletRequest webletRequest, WebletResponse webletResponse);

    /**
     * Tries the single sign-on ticket authentications.
     *
     * @param session the weblet session
     * @param request the request
     * @return true if the user is logged in
     */
    boolean authenticateBySSOTicket(WebletSession session, WebletRequest request);
}
