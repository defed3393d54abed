/*
 * Toggles the selection of one tree node named by a request parameter. DefaultTreeView draws
 * children only under the root and under selected nodes, so this toggle is what opens and closes a
 * branch in the tree. DefaultTreeObjectRenderer builds the links that carry this command's ID and
 * the node id.
 */
package de.elvotec.idea.bb.weblet.support.mvc.tree;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.LSCommand;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;

/**
 * @version $Revision: 61735 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CollapseTreeCommand implements LSCommand {

    public static final String ID = "tree.collapse";
    public static final String PARAM_COLLAPSE_ITEM = "tree.collapse.item";

    /**
     * Nothing happens unless the node parameter is present. Once handled, the parameter is removed
     * even for a model that is not a TreeModel, so the same request does not process it again.
     */
    public LSModel execute(WebletSession session, WebletRequest request, WebletResponse response, LSModel model) {
        String nodeId = request.getParameter(PARAM_COLLAPSE_ITEM);
        if (nodeId != null) {
            if (model instanceof TreeModel) {
                TreeModel treeModel = (TreeModel) model;
                TreeNode node = treeModel.findNode(nodeId);
                if (node.isSelected()) {
                    treeModel.deselectNodes(node, true);
                } else {
                    treeModel.selectNodes(node);
                }
            }
            request.removeParameter(PARAM_COLLAPSE_ITEM);
        }
        return model;
    }
}
