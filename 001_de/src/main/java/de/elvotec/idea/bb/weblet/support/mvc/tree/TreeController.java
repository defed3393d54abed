/*
 * Controller for a tree weblet. It keeps the TreeModel in the session under its model key and
 * hands out a DefaultTreeView set up with the weblet name and both session keys. It also registers
 * CollapseTreeCommand so toggle links from the view can be dispatched. The constructors differ
 * only in how the model and command session keys are chosen.
 */
package de.elvotec.idea.bb.weblet.support.mvc.tree;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.AbstractLSController;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;
import de.elvotec.idea.bb.weblet.support.mvc.LSView;

/**
 * @version $Revision: 66194 $
 */
@RevisionInfo(revision = "$Revision: 66194 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TreeController extends AbstractLSController {
    public static final String MODEL_SESSION_KEY = "tree.model";
    public static final String COMMAND_SESSION_KEY = "tree.action";
    /**
     * Request parameter name under which the renderer's anchors send the node id.
     */
    public static final String PARAM_SELECTED_NODE = "tree.node.id";
    protected String webletName;

    public TreeController(final String webletName) {
        super(MODEL_SESSION_KEY, COMMAND_SESSION_KEY);
        this.webletName = webletName;
        addCommand(CollapseTreeCommand.ID, new CollapseTreeCommand());
    }

    /**
     * Derives the command key from the model key, so "nav" gives "nav.cmd".
     */
    public TreeController(final String webletName, final String modelSessionKey) {
        super(modelSessionKey, modelSessionKey + ".cmd");
        this.webletName = webletName;
        addCommand(CollapseTreeCommand.ID, new CollapseTreeCommand());
    }

    public TreeController(final String webletName, final String modelSessionKey, final String commandSessionKey) {
        super(modelSessionKey, commandSessionKey);
        this.webletName = webletName;
        addCommand(CollapseTreeCommand.ID, new CollapseTreeCommand());
    }

    /**
     * On first use, creates a placeholder model with a single "uninitialised" root and stores it
     * under the model key so that later calls can find it there.
     */
    public LSModel getModel(final WebletSession webletSession) {
        TreeModel treeModel = TreeModelHelper.getTreeModel(webletSession, getModelSessionKey());
        if (treeModel == null) {
            treeModel = new TreeModel(new TreeNode("uninitialised"));
            webletSession.setAttribute(getModelSessionKey(), treeModel);
        }
        return treeModel;
    }

    public LSView getView(final WebletRequest request) {
        return new DefaultTreeView(webletName, getModelSessionKey(), getCommandSessionKey());
    }

}
