/*
 * Lookups a controller supplies for one request: the command chosen from request data, the view to
 * render and the model kept in the session; AbstractLSController.dispatch calls getModel,
 * getCommand, then getView in that order.
 */
package de.elvotec.idea.bb.weblet.support.mvc;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface LSController {

    /* ----------------------------------------------------------------------- */
    /* methods                                                                 */
    /* ----------------------------------------------------------------------- */

    public LSCommand getCommand(WebletRequest request);

    public LSView getView(WebletRequest request);

    public LSModel getModel(WebletSession session);
}
