/*
 * One action of the controller: execute receives the model read from the session, which may be
 * null, and returns the model that dispatch hands to the view, whether the same object, a new one
 * or null.
 */
package de.elvotec.idea.bb.weblet.support.mvc;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface LSCommand {

    /* ----------------------------------------------------------------------- */
    /* methods                                                                 */
    /* ----------------------------------------------------------------------- */

    public LSModel execute(WebletSession session, WebletRequest request, WebletResponse response, LSModel model);
}
