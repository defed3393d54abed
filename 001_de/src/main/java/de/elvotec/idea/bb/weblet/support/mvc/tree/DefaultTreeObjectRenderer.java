/*
 * Renders a tree as rows of a web form table, one row per visited node, on a grid that is MAX_COLS
 * columns wide at its top level. DefaultTreeView calls beforeRenderTree once to emit a header row
 * of empty cells, then calls renderNode for each visited node in pre-order, then calls
 * afterRenderTree. renderNode picks a root, leaf or branch layout. Each row is built from
 * indentation cells, a connector icon, an item image and a name cell that becomes an anchor when
 * the user object has an action. Images and the tooltip switch come from session attributes with
 * defaults from DefaultTreeView. Branch icons link to CollapseTreeCommand through a URL built from
 * values the view stores in the session while rendering.
 */
package de.elvotec.idea.bb.weblet.support.mvc.tree;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.bb.weblet.support.webform.WebFormDesktopAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImage;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImageAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;
import de.elvotec.idea.bb.weblet.support.webform.WebFormUtils;
import de.elvotec.idea.util.PropertyHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@RevisionInfo(revision = "$Revision: 62970 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DefaultTreeObjectRenderer implements TreeObjectRenderer {

    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    private static final int MAX_COLS = 15;
    private static final String TABLE_NAME = "navigationTable";
    /**
     * Request parameter name that carries the node id in every item anchor; the same name is used
     * by TreeController.
     */
    private static final String PARAM_ID = TreeController.PARAM_SELECTED_NODE;

    public DefaultTreeObjectRenderer() {
    }

    /**
     * The parent must be a WebFormTable, otherwise the cast throws ClassCastException. 14 empty
     * cells plus one closing cell make the 15-cell header row that fixes the grid width.
     */
    public void beforeRenderTree(WebletSession session, WebletRequest request, TreeNode node, WebFormElement parent) {
        WebFormTable table = (WebFormTable) parent;
        table.setBGColor("#FFFFFF");
        table.setCellPadding(0);
        table.setCellSpacing(0);
        table.setID(TABLE_NAME);
        for (int i = 0; i < (MAX_COLS - 1); i++) {
            table.createAndAppendCell("", "ioWebFormNaviItemEmpty");
        }
        table.createAndAppendCell("", "ioWebFormNaviItemEmptyLast");
        table.appendRow();
    }

    /**
     * Appends one 1x1 pixel image cell spanning all MAX_COLS columns after the last node row; a
     * parent that is not a table is left untouched.
     */
    public void afterRenderTree(WebletSession session, WebletRequest request, TreeNode node, WebFormElement parent) {
        if (parent instanceof WebFormTable) {
            WebFormTable table = (WebFormTable) parent;
            WebFormImage image = new WebFormImage(session, "pixel", null, 1, 1, true);
            image.setID("emptyImage");
            WebFormTableCell nodeCell = new WebFormTableCell(image, "ioWebFormNaviItem");
            nodeCell.setNoClosingIndent(true);
            nodeCell.setColSpan(MAX_COLS);
            table.appendCell(nodeCell);
        }
    }

    /**
     * Dispatch order matters: the root is tested first, then a non-root node that is a leaf or
     * disallows children gets the leaf layout, and every other node gets the branch layout. The
     * leaf layout always builds an anchor; the branch layout builds one only when an action is
     * set.
     */
    public void renderNode(WebletSession session, WebletRequest request, TreeNode node, WebFormElement parent) {
        if (node.isRoot()) {
            renderRootRow(session, request, node, parent);
        } else if (node.isLeaf() || !node.getAllowsChildren()) {
            renderLeafRow(session, request, node, parent);
        } else {
            renderNodeRow(session, node, parent);
        }
    }

    /**
     * Root row is a 9x25 spacer, the root image and a name cell spanning MAX_COLS - 2 = 13
     * columns, for 15 columns in total. Without an action the name is plain text. With an action
     * it becomes an anchor carrying the node id and a current-millis timestamp, so each render
     * yields a different link.
     */
    protected void renderRootRow(WebletSession session, WebletRequest request, TreeNode node, WebFormElement parent) {
        WebFormTable table = (WebFormTable) parent;
        String image = getRootImage(session, node);

        table.createAndAppendCell(new WebFormSpace(session, null, 9, 25, false, "ioWebFormNaviItem"));

        WebFormTableCell imageCell = new WebFormTableCell(new WebFormImage(session, image, null, 20, 16, true), "ioWebFormNaviItem");
        imageCell.setNoClosingIndent(true);
        table.appendCell(imageCell);

        String name = getProperty(node, "renderName");
        String action = getProperty(node, "action");

        WebFormTableCell cell = new WebFormTableCell(name, "ioWebFormNaviItem");
        if (!"".equals(action)) {
            WebFormAnchor anch = new WebFormAnchor(action, "\uf777&nbsp;" + name, new String[][]{{PARAM_ID, node.getId()}, {"timestamp", Long.toString(System.currentTimeMillis())}}, "");
            anch.setNoBreak();
            cell = new WebFormTableCell(anch, "ioWebFormNaviItem");
        }
        cell.setColSpan((MAX_COLS - 2));
        cell.setNoBreak();
        table.appendCell(cell);
        table.appendRow();
    }

    /**
     * Leaf row is a desktop anchor cell, one indentation cell per ancestor between the node and
     * level one, the connector icon, the leaf image and a name anchor spanning 12 columns. For a
     * level-one leaf that is 1 + 0 + 1 + 1 + 12 = 15 cells, and each deeper level adds one cell.
     * The anchor is always built, even when the action is empty, and carries no timestamp.
     */
    protected void renderLeafRow(WebletSession session, WebletRequest request, TreeNode node, WebFormElement parent) {
        WebFormTable table = (WebFormTable) parent;

        table.createAndAppendCell(new WebFormDesktopAnchor(String.valueOf("")));

        addVerticalLines(node, table);

        // WebFormUtils picks the connector icon from three flags: has child nodes, has a following
        // sibling, and is selected.
        String nodeIcon = WebFormUtils.getNodeIcon(node.hasChildNodes(), !node.isLastElement(), node.isSelected());
        WebFormTableCell nodeCell = new WebFormTableCell(new WebFormImage(session, nodeIcon, null, 19, 28, true), "ioWebFormNaviItem");
        nodeCell.setNoClosingIndent(true);
        table.appendCell(nodeCell);

        WebFormTableCell itemCell = new WebFormTableCell(new WebFormImage(session, getLeafImage(session, node), null, 19, 19, true), "ioWebFormNaviItem");
        itemCell.setNoClosingIndent(true);
        table.appendCell(itemCell);

        String name = getProperty(node, "renderName");
        String action = getProperty(node, "action");
        String description = getProperty(node, "description");
        String css = "ioWebFormNaviItem";
        if (node.isSelected()) {
            css = "ioWebFormNaviItemSelect";
        }

        WebFormAnchor anch = new WebFormAnchor(action, "\uf777&nbsp;" + name, new String[][]{{PARAM_ID, node.getId()}}, description);
        // A tooltip is set only when the session switch is on and the description is non-empty; in
        // every other case any tooltip is explicitly cleared.
        if (renderDescription(session) && description != null && description.length() > 0) {
            anch.setToolTip(description);
        } else {
            anch.setToolTip((String) null);
        }
        anch.setNoBreak();
        anch.setCssClass(css);

        WebFormTableCell cell = new WebFormTableCell(anch, "ioWebFormNaviItem");
        cell.setNoBreak();
        cell.setColSpan(MAX_COLS - 3);
        cell.setNoClosingIndent(true);
        cell.setNoOpeningIndent(true);
        table.appendCell(cell);
        table.appendRow();
    }

    /**
     * Branch row uses the same column layout as the leaf row. A branch with child nodes gets a
     * clickable connector icon that requests CollapseTreeCommand for this node, and it shows the
     * open-group image while selected. Without child nodes the icon is static and the closed image
     * stays.
     */
    protected void renderNodeRow(WebletSession session, TreeNode node, WebFormElement parent) {
        WebFormTable table = (WebFormTable) parent;

        table.createAndAppendCell(new WebFormDesktopAnchor(String.valueOf("")));

        addVerticalLines(node, table);

        String image = getNodeImage(session, node);
        String nodeIcon = WebFormUtils.getNodeIcon(node.hasChildNodes(), !node.isLastElement(), node.isSelected());
        String anchor = "";
        if (!node.hasChildNodes()) {
            WebFormTableCell nodeCell = new WebFormTableCell(new WebFormImage(session, nodeIcon, null, 19, 28, true), "ioWebFormNaviItem");
            nodeCell.setNoClosingIndent(true);
            table.appendCell(nodeCell);
        } else {
            // Link that invokes CollapseTreeCommand for this node; buildCollapseUrl returns an
            // empty string when the view's session values are absent.
            String url = buildCollapseUrl(session, node);
            if (anchor != null) {
                url += "#" + anchor;
            }
            if (node.isSelected()) {
                image = getSelectedNodeImage(session, node);
            }
            WebFormImageAnchor imageAnchor = new WebFormImageAnchor(session, url, nodeIcon, "", 19, 28, null, null);
            imageAnchor.setTargetControl(WebFormConstants.Frame.EMPTY);
            WebFormTableCell nodeCell = new WebFormTableCell(imageAnchor, "ioWebFormNaviItem");
            nodeCell.setNoClosingIndent(true);
            table.appendCell(nodeCell);
        }

        WebFormTableCell itemCell = new WebFormTableCell(new WebFormImage(session, image, null, 19, 19, true), "ioWebFormNaviItem");
        itemCell.setNoClosingIndent(true);
        table.appendCell(itemCell);

        String css = "ioWebFormNaviItem";
        if (node.isSelected()) {
            css = "ioWebFormNaviItemSelect";
        }

        String name = getProperty(node, "renderName");
        String action = getProperty(node, "action");
        String description = getProperty(node, "description");

        // As in the root row, the name is plain text unless an action is set, and the anchor
        // carries a timestamp. Unlike the leaf row, a tooltip is considered only when an anchor is
        // built.
        WebFormTableCell cell = new WebFormTableCell(name, "ioWebFormNaviItem");
        if (!"".equals(action)) {
            WebFormAnchor anch = new WebFormAnchor(action, "\uf777&nbsp;" + name, new String[][]{{PARAM_ID, node.getId()}, {"timestamp", Long.toString(System.currentTimeMillis())}}, description);

            if (renderDescription(session) && description != null && description.length() > 0) {
                anch.setToolTip(description);
            } else {
                anch.setToolTip((String) null);
            }

            anch.setNoBreak();
            anch.setCssClass(css);
            cell = new WebFormTableCell(anch, "ioWebFormNaviItem");
        }
        cell.setNoBreak();
        cell.setColSpan((MAX_COLS - 3));
        cell.setNoClosingIndent(true);
        cell.setNoOpeningIndent(true);
        table.appendCell(cell);
        table.appendRow();
    }

    /**
     * Each image getter returns the session attribute under the matching DefaultTreeView key when
     * it is a String, and otherwise that class's default constant.
     */
    protected String getRootImage(Session session, TreeNode node) {
        Serializable obj = session.getAttribute(DefaultTreeView.PARAM_ROOT_IMAGE);
        if (obj instanceof String) {
            return (String) obj;
        }
        return DefaultTreeView.DEFAULT_ROOT_IMAGE;
    }

    protected String getNodeImage(Session session, TreeNode node) {
        Serializable obj = session.getAttribute(DefaultTreeView.PARAM_NODE_IMAGE);
        if (obj instanceof String) {
            return (String) obj;
        }
        return DefaultTreeView.DEFAULT_NODE_IMAGE;
    }

    protected String getSelectedNodeImage(Session session, TreeNode node) {
        Serializable obj = session.getAttribute(DefaultTreeView.PARAM_NODE_SELECTED_IMAGE);
        if (obj instanceof String) {
            return (String) obj;
        }
        return DefaultTreeView.DEFAULT_NODE_SELECTED_IMAGE;
    }

    protected String getLeafImage(Session session, TreeNode node) {
        Serializable obj = session.getAttribute(DefaultTreeView.PARAM_LEAF_IMAGE);
        if (obj instanceof String) {
            return (String) obj;
        }
        return DefaultTreeView.DEFAULT_LEAF_IMAGE;
    }

    /**
     * Only the String "true" enables tooltips; a Boolean attribute or any other text leaves them
     * off.
     */
    protected boolean renderDescription(Session session) {
        Serializable obj = session.getAttribute(DefaultTreeView.PARAM_RENDER_DESCRIPTION);
        if (obj instanceof String) {
            String render = (String) obj;
            return "true".equals(render);
        }
        return false;
    }

    /**
     * Adds indentation cells for a node at level 2 or deeper. setImageList collects one image per
     * ancestor from the parent up to level 1, nearest first, and the loop draws them outermost
     * first. Example: for a level-3 node whose parent is not a last child but whose grandparent
     * is, the list is [imageLineMiddle, shim] and the cells are drawn as shim, then
     * imageLineMiddle. Nodes at level 0 or 1 get no indentation cells.
     */
    protected void addVerticalLines(TreeNode node, WebFormTable table) {
        List<String> l = new ArrayList<String>();
        if (node.getLevel() >= 2) {
            setImageList((TreeNode) node.getParent(), l);
        }

        // We must draw the images in reverse order
        for (int i = l.size() - 1; i >= 0; i--) {
            String name = l.get(i);
            WebFormImage image = new WebFormImage(table.getWebletSession(), name, null, 19, 28, true);
            WebFormTableCell imgCell = new WebFormTableCell(image, "ioWebFormNaviItem");
            imgCell.setNoClosingIndent(true);
            table.appendCell(imgCell);
        }
    }

    // Helper method
    private void setImageList(TreeNode node, List<String> l) {
        // Adds one entry for this node and recurses upward until the next ancestor is missing or
        // is the root, so the root never contributes an image.
        l.add(getNodeImageName(node));
        TreeNode parent = (TreeNode) node.getParent();
        if (parent != null && parent.getLevel() > 0) {
            setImageList(parent, l);
        }
    }

    /**
     * Under a last child no sibling follows, so its column stays blank; otherwise a vertical line
     * continues through that column.
     */
    private String getNodeImageName(TreeNode node) {
        String imageName = "imageLineMiddle";
        if (node.isLastElement()) {
            imageName = "shim";
        }
        return imageName;
    }

    /**
     * Reads the command key and weblet name that DefaultTreeView.render stores under keys prefixed
     * with its class name. It builds a URL whose command parameter selects CollapseTreeCommand for
     * this node id and adds a timestamp. If either value is missing, the result is an empty
     * string.
     */
    protected String buildCollapseUrl(WebletSession session, TreeNode node) {
        Object commandSessionKey = session.getValue(DefaultTreeView.class.getName() + ".currentCommandSessionKey");
        Object webletName = session.getValue(DefaultTreeView.class.getName() + ".currentWebletName");

        String url = "";
        if ((commandSessionKey != null) && (webletName != null)) {
            url = WebletSessionUtils.buildUrl(session, (String) webletName, null, new String[][]
                    {
                            {(String) commandSessionKey, CollapseTreeCommand.ID},
                            {CollapseTreeCommand.PARAM_COLLAPSE_ITEM, node.getId()},
                            {"timestamp", Long.toString(System.currentTimeMillis())}
                    });
        }
        return url;
    }

    /**
     * Reads a named bean property of the node's user object through PropertyHandler. A null user
     * object, a non-String value or any exception yields "", so callers never receive null.
     * Exceptions are logged at info level with an empty message.
     */
    protected String getProperty(TreeNode node, String property) {
        Object obj = node.getUserObject();
        String propertyValue = "";
        if (obj != null) {
            try {
                PropertyHandler handler = new PropertyHandler(obj.getClass());
                Object value = handler.getProperty(obj, property);
                if (value instanceof String) {
                    propertyValue = (String) value;
                }
            } catch (Exception e) {
                logLogger.info("", e);
            }
        }
        return propertyValue;
    }
}
