package de.elvotec.idea.bb.weblet.support.mvc;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;

/**
 * Renders a model into a form element; the model may be null or of another type.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface LSView {

    /**
     * Render method.
     *
     * @param session of the current <tt>Weblet</tt> request.
     * @param request of the current request.
     * @param model   to render to the html page.
     * @param parent  html form element that contains the rendered view.
     */
    public void render(WebletSession session, WebletRequest request, WebletResponse response, LSModel model, WebFormElement parent);
}
