/*
 * Accepts every request without any check. It sets the status to OK without reading the session,
 * the request or the response, and reports itself as the SSO cookie method.
 */
package com.weldero.deliveryserver.authentication.impl;

import com.weldero.deliveryserver.authentication.api.Authentication;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 62390 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DebugSsoAuthentication extends Authentication {

    @Override
    public AuthenticationConstants.AuthenticationMethod getAuthenticationMethodAlias() {
        return AuthenticationConstants.AuthenticationMethod.SSO_COOKIE;
    }
    
    @Override
    public AuthenticationConstants.AuthenticationStatus authenticate(WebletSession pWebletSession, WebletRequest pWebletRequest,
            WebletResponse webletResponse) {
        // No name or password is set, so callers get OK with no authenticated identity attached.
        setStatus(AuthenticationConstants.AuthenticationStatus.OK);
        return getStatus();
    }
}
