/*
 * Renders a TreeModel into a form element: it chooses a renderer for the root's user object and
 * walks the tree in pre-order. Children are visited only under the root and under selected nodes,
 * so selection also serves as the expanded state that CollapseTreeCommand toggles. Around the
 * walk, the weblet name and session keys are set as session attributes so the renderer can build
 * toggle links, and they are removed afterwards.
 */
package de.elvotec.idea.bb.weblet.support.mvc.tree;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;
import de.elvotec.idea.bb.weblet.support.mvc.LSView;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;

/**
 * @version $Revision: 61735 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DefaultTreeView implements LSView {
    /**
     * Session attribute keys read by DefaultTreeObjectRenderer for its images and the tooltip
     * switch. The DEFAULT_ constants apply when an attribute is absent or is not a String.
     */
    public static final String PARAM_ROOT_IMAGE = "tree.view.image.node";
    public static final String PARAM_NODE_IMAGE = "tree.view.image.node";
    public static final String PARAM_NODE_SELECTED_IMAGE = "tree.view.image.node.selected";
    public static final String PARAM_LEAF_IMAGE = "tree.view.image.leaf";
    public static final String PARAM_RENDER_DESCRIPTION = "tree.view.render.desc";
    public static final String DEFAULT_ROOT_IMAGE = "image.project_small";
    public static final String DEFAULT_NODE_IMAGE = "image.action.group";
    public static final String DEFAULT_NODE_SELECTED_IMAGE = "image.action.group_open";
    public static final String DEFAULT_LEAF_IMAGE = "image.template_content";
    private String webletName;
    private String modelSessionKey;
    private String commandSessionKey;

    public DefaultTreeView(final String webletName, final String modelSessionKey, final String commandSessionKey) {
        this.webletName = webletName;
        this.modelSessionKey = modelSessionKey;
        this.commandSessionKey = commandSessionKey;
    }

    /**
     * A model that is not a TreeModel renders nothing. The session params are set before
     * beforeRenderTree and the walk, because branch rows read them to build links, and they are
     * cleared after afterRenderTree returns.
     */
    public void render(final WebletSession session, final WebletRequest request, final WebletResponse response, final LSModel model, final WebFormElement element) {
        if (model instanceof TreeModel) {
            TreeModel treeModel = (TreeModel) model;
            TreeNode root = (TreeNode) treeModel.getRoot();
            Object userObject = root.getUserObject();
            TreeObjectRenderer renderer = TreeObjectRendererFactory.getUserObjectRenderer(session, userObject);
            initSessionParams(session);
            renderer.beforeRenderTree(session, request, root, element);
            renderTreeNode(session, request, root, renderer, element);
            renderer.afterRenderTree(session, request, root, element);
            clearSessionParams(session);
        }
    }

    /**
     * Emits the node's own row first, then its children in order, so rows come out depth-first in
     * table order. A non-root node that is not selected hides its whole subtree.
     */
    protected void renderTreeNode(final WebletSession session, final WebletRequest request, final TreeNode node, final TreeObjectRenderer renderer, final WebFormElement element) {
        renderer.renderNode(session, request, node, element);
        if (node.isRoot() || node.isSelected()) {
            for (int i = 0; i < node.getChildCount(); i++) {
                renderTreeNode(session, request, (TreeNode) node.getChildAt(i), renderer, element);
            }
        }
    }

    /**
     * Keys are prefixed with this class's name; DefaultTreeObjectRenderer.buildCollapseUrl reads
     * the command key and weblet name back under the same keys.
     */
    private void initSessionParams(WebletSession session) {
        session.setAttribute(DefaultTreeView.class.getName() + ".currentModelSessionKey", modelSessionKey);
        session.setAttribute(DefaultTreeView.class.getName() + ".currentCommandSessionKey", commandSessionKey);
        session.setAttribute(DefaultTreeView.class.getName() + ".currentWebletName", webletName);
    }

    private void clearSessionParams(WebletSession session) {
        session.removeAttribute(DefaultTreeView.class.getName() + ".currentModelSessionKey");
        session.removeAttribute(DefaultTreeView.class.getName() + ".currentCommandSessionKey");
        session.removeAttribute(DefaultTreeView.class.getName() + ".currentWebletName");
    }
}
