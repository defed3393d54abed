/*
 * Hooks that test code can plug into the server for response handling, SAP SSO ticket readiness,
 * showing all MBean elements and SSO authentication; DsJunitExtensionsAgent forwards its static
 * calls to one implementation.
 */
package com.weldero.deliveryserver.junit;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface DsJunitExtension {
    void handleResponse(DSWebletResponse response);

    boolean isSapSSoTicketReady();

    boolean isShowAllMBeanElements();

    boolean authenticateSso(WebletSession _session, WebletRequest _webletRequest);
}
