/*
 * Default DsJunitExtension used when no test extension is loaded: handling a response does
 * nothing, and every query, SSO authentication included, answers false.
 */
package com.weldero.deliveryserver.junit;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class EmptyDsJunitExtension implements DsJunitExtension {
    @Override
    public void handleResponse(DSWebletResponse response) {

    }

    @Override
    public boolean isSapSSoTicketReady() {
        // No SAP SSO ticket is ever reported as ready.
        return false;
    }

    @Override
    public boolean isShowAllMBeanElements() {
        return false;
    }

    @Override public boolean authenticateSso(WebletSession _session, WebletRequest _webletRequest) {
        return false;
    }
}
