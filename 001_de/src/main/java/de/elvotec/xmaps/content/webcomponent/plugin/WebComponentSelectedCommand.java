package de.elvotec.xmaps.content.webcomponent.plugin;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.LSCommand;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;
import de.elvotec.idea.bb.weblet.support.mvc.tree.TreeModel;
import de.elvotec.idea.bb.weblet.support.mvc.tree.TreeNode;
import de.elvotec.xmaps.content.webcomponent.WebComponentTreeObject;

import java.util.Map;

/**
 * {@link LSCommand} that stores parameters of selected web module in a session for later usage.
 * 
 * The selected node is looked up in the tree model stored in the {@link WebletSession}. If it holds a
 * web component, its parameter model is stored inside the {@link WebletSession}.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebComponentSelectedCommand implements LSCommand {
    /**
     * ID used in Parameter of this request.
     */
    public static final String ID = "btWebComponentSelected";

    /**
     * Identifier of Parameter Model in WebletSession.
     */
    private String modelSessionKey;

    /**
     * Constructs default WebComponentSelectedCommand with default parameter model.
     * Default parameter model session key: 'simple.parameter.model'
     */
    public WebComponentSelectedCommand() {
        // Used when no key is given; it must match the key under which the dialog later reads the
        // parameter model.
        this.modelSessionKey = "simple.parameter.model";
    }

    /**
     * Constructs WebComponentSelectedCommand with session key of the used parameter model.
     * 
     * @param modelKey used session key for parameter model.
     */
    public WebComponentSelectedCommand(String modelKey) {
        this.modelSessionKey = modelKey;
    }

    @Override
    public LSModel execute(WebletSession session, WebletRequest request, WebletResponse response, LSModel model) {
        String nodeId = request.getParameter("tree.node.id");

        if (nodeId != null) {
            // Assumes a tree model was stored in the session earlier; if it is missing, this line
            // throws a NullPointerException.
            TreeModel tree = (TreeModel) session.getAttribute("tree.model");
            TreeNode node = tree.findNode(nodeId);

            if (node != null) {
                Object userObject = node.getUserObject();
                if (userObject instanceof WebComponentTreeObject) {
                    WebComponentTreeObject moduleData = (WebComponentTreeObject) userObject;
                    Map map = moduleData.getParameters();

                    // call session aware method to retrieve model
                    model = WebComponentPluginHelper.getParameterModel(session, map);
                    session.setAttribute(modelSessionKey, model);

                    // The module name is stored here and kept, so ID holds the selected module's
                    // name.
                    session.setAttribute(ID, moduleData.getName());
                } else {
                    session.setAttribute(ID, nodeId);
                }
            } else {
                session.setAttribute(ID, nodeId);
            }
        }
        return model;
    }

}
