/*
 * Controller for a parameter list that renders every request with SimpleParameterView and by
 * default keeps its model and reads its action under fixed names. The command map starts empty, so
 * until commands are added each request renders the session model unchanged.
 */
package de.elvotec.idea.bb.weblet.support.mvc.param;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.mvc.AbstractLSController;
import de.elvotec.idea.bb.weblet.support.mvc.LSView;

@RevisionInfo(revision = "$Revision: 65041 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SimpleParameterController
        extends AbstractLSController {

    /* ----------------------------------------------------------------------- */
    /* attributes                                                              */
    /* ----------------------------------------------------------------------- */

    public static final String MODEL_SESSION_KEY = "simple.parameter.model";
    public static final String COMMAND_SESSION_KEY = "simple.parameter.cmd";

    protected String webletName;

    /* ----------------------------------------------------------------------- */
    /* methods                                                                 */
    /* ----------------------------------------------------------------------- */

    public SimpleParameterController(String webletName) {
        super(MODEL_SESSION_KEY, COMMAND_SESSION_KEY);
        this.webletName = webletName;
    }

    /**
     * With distinct names, several instances keep separate models in one session and read separate
     * action parameters.
     */
    public SimpleParameterController(String webletName, String modelSessionKey, String commandSessionKey) {
        super(modelSessionKey, commandSessionKey);
        this.webletName = webletName;
    }

    public LSView getView(WebletRequest request) {
        // A new view per call; the view has no fields, so nothing carries over between requests.
        return new SimpleParameterView();
    }
}
