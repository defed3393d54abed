/*
 * Authenticates a session once through a CMS single-sign-on ticket, using CmsSSOFactory to verify
 * the ticket and marking the session so that later calls skip verification.
 */
package com.weldero.deliveryserver.authentication.sso;

import com.weldero.deliveryserver.authentication.Authentication;
import com.weldero.deliveryserver.authentication.AuthenticationConstants;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/**
 * an object of this class is used to perform an cms sso ticket authentication
 * <p/>
 */

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CmsSSOAuthentication extends Authentication {

    public CmsSSOAuthentication() {
        super();
    }

    @Override
    public AuthenticationConstants.AuthenticationStatus authenticate(final WebletSession session, final WebletRequestImpl request) {
        // Once rdeAuthBySSO is set, no further ticket is checked and the call only returns the
        // status this object already holds.
        if (!StringUtils.isPositive(session.getAttribute("rdeAuthBySSO"))) {
            String loginName = CmsSSOFactory.verifyCmsSSOTicket(session, request);
            // A null name leaves the status and the session unchanged, so the returned status is
            // whatever this object held before.
            if (loginName != null) {
                setStatus(AuthenticationConstants.AuthenticationStatus.OK);
                setAuthName(loginName);
                session.setAttribute("rdeAuthBySSO", "true");
            }
        }

        return getStatus();

    }

    @Override
    public AuthenticationConstants.AuthenticationMethod getAuthenticationMethodAlias() {
        return AuthenticationConstants.AuthenticationMethod.SSOTICKET;
    }

}
