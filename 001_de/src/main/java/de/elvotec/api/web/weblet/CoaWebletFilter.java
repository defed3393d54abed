/*
 * Defines a per-request filter hook that receives the session, request, response and a chain for
 * passing them on; the filterRequest shown here has an empty body.
 */
package de.elvotec.api.web.weblet;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
        revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaWebletFilter {

    public void filterRequest(final CoaSession thinSession, final WebletRequest thinReq, final WebletResponse thinResp, final CoaWebletFilterChain chain) throws Exception {

    }

    /**
     * Callback a filter uses to pass the same session, request and response onward, without a
     * further chain argument.
     */
    public interface CoaWebletFilterChain {
        void filterRequest(CoaSession session, WebletRequest request, WebletResponse response) throws Exception;
    }
}
