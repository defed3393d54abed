/*
 * Callbacks SimpleParameterView makes to draw parameters: beforeRenderParameter once with count 0,
 * renderParameter per parameter with its index and a last flag, then afterRenderParameter with the
 * total. Each parameter gets a freshly fetched renderer, so these calls may reach different
 * instances.
 */
package de.elvotec.idea.bb.weblet.support.mvc.param;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface SimpleParameterObjectRenderer {

    /* ----------------------------------------------------------------------- */
    /* methods                                                                 */
    /* ----------------------------------------------------------------------- */

    public void beforeRenderParameter(WebletSession session, WebFormElement parent, int count);

    public void afterRenderParameter(WebletSession session, WebFormElement parent, int count);

    public void renderParameter(WebletSession session, WebFormElement parent, int count, Object fieldObj, boolean last);
}
