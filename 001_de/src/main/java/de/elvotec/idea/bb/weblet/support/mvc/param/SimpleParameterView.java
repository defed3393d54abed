/*
 * Renders a SimpleParameterModel into a form table, one renderer call per parameter in model
 * order, or a single info row when there is nothing to show. Renderers come from
 * SimpleParameterObjectRendererFactory, with before and after hooks around the parameter rows.
 */
package de.elvotec.idea.bb.weblet.support.mvc.param;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;
import de.elvotec.idea.bb.weblet.support.mvc.LSView;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImage;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;

import java.util.Iterator;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SimpleParameterView implements LSView {

    /* ----------------------------------------------------------------------- */
    /* constructor                                                             */
    /* ----------------------------------------------------------------------- */

    public SimpleParameterView() {
    }

    /* ----------------------------------------------------------------------- */
    /* methods                                                                 */
    /* ----------------------------------------------------------------------- */

    /**
     * @param session of the current <tt>Weblet</tt> request.
     * @param request of the current request.
     * @param model   to render to the html page.
     * @param parent  html form element that contains the rendered view.
     */
    public void render(WebletSession session, WebletRequest request, WebletResponse response, LSModel model, WebFormElement parent) {
        // The parent must be a WebFormTable, or this cast throws ClassCastException.
        WebFormTable table = (WebFormTable) parent;

        int index = 0;
        if (model instanceof SimpleParameterModel) {
            SimpleParameterObjectRenderer renderer = null;
            SimpleParameterModel simpleModel = (SimpleParameterModel) model;
            Set params = simpleModel.getParameterNames();
            Iterator i = params.iterator();
            while (i.hasNext()) {
                String name = (String) i.next();
                SimpleParameterObject obj = simpleModel.getParameterValue(name);
                // Each object gets its map key as its name before rendering, so renderers see the
                // name the model stores it under.
                obj.setName(name);

                renderer = SimpleParameterObjectRendererFactory.getRenderer(session, obj);
                if (index == 0) {
                    renderer.beforeRenderParameter(session, table, index);
                }

                boolean last = (index == params.size() - 1);
                renderer.renderParameter(session, table, index, obj, last);
                index++;
            }

            // Null only when the model had no parameters, which skips the after hook.
            if (renderer != null) {
                // Uses the renderer fetched for the last parameter and passes the total: with
                // three parameters, indices run 0 to 2, last is true only at 2, and the count here
                // is 3.
                renderer.afterRenderParameter(session, parent, index);
            }
        }

        // Reached with index 0 for a null model, a model of another type or an empty
        // SimpleParameterModel; all three show an info icon and the localized no-parameters text
        // in one row.
        if (index == 0) {
            String noParametersAvailable = session.getResourceBundle().get("hfl_XWCP_noParameters");
            table.createAndAppendCell(new WebFormImage(session, "image.icon.info", null, true), null);
            table.createAndAppendCell(noParametersAvailable, null);
            table.appendRow();
        }
    }
}
