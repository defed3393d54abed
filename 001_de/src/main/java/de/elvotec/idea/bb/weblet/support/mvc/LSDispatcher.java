/*
 * Entry point for one request cycle; AbstractLSController runs model lookup, command and view
 * rendering into the given parent form element.
 */
package de.elvotec.idea.bb.weblet.support.mvc;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface LSDispatcher {
    public void dispatch(WebletSession session, WebletRequest request, WebletResponse response, WebFormElement parent);
}
