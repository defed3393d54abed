/*
 * An internal weblet whose handleRequest does nothing. WSIoletCall.webserviceWebletPathInfo
 * rewrites request path info to end in "WSWeblet" by default before a webservice session is
 * created, so sessions are set up against this alias.
 */
package de.elvotec.webservice;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.client.WebletInterface;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class WSWeblet extends Weblet {

    public WSWeblet() {
    }

    /**
     * Internal Weblet only
     */
    @Override
    public WebletInterface.WebletType getWebletType() {
        // Reports the INTERNAL weblet type.
        return WebletInterface.WebletType.INTERNAL;
    }

    /**
     * This function does nothing
     */
    @Override
    public void handleRequest(CoaSession thinSession, WebletRequest thinReq, WebletResponse thinResp) throws Exception {
    }

}
