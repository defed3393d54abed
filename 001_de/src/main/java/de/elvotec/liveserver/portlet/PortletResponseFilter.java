/*
 * Contract for post-processing a portlet response string in the context of the session and the
 * current request.
 */
package de.elvotec.liveserver.portlet;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface PortletResponseFilter {

  String filter(String sourceResponse, Session session, WebletRequest request);

}
