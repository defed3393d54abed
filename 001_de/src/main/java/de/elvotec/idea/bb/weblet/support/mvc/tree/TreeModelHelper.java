/*
 * Static helpers for tree models. One fetches a TreeModel stored in the weblet session. The other
 * builds a fixed sample tree of TreeNode objects whose user objects are DefaultTreeObject
 * instances carrying a display name.
 */
package de.elvotec.idea.bb.weblet.support.mvc.tree;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.io.Serializable;

@RevisionInfo(
  revision = "$Revision: 61735 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class TreeModelHelper {
  public TreeModelHelper() {
  }

  /**
   * Returns null both when the session has no attribute under sessionKey and when the stored value
   * is not a TreeModel, so callers treat the two cases alike.
   */
  public static final TreeModel getTreeModel(WebletSession session, String sessionKey) {
    TreeModel model = null;
    Serializable attribute = session.getAttribute(sessionKey);
    if(attribute instanceof TreeModel) {
      model = (TreeModel)attribute;
    }

    return model;
  }

  /**
   * Builds root with children 1 (holding 1.1 and 1.2), 2 (holding 2.1 with 2.1.1 and 2.1.2, plus
   * 2.2), 3 and 4. Each leaf is marked as not allowing children, while branch nodes keep the
   * default and accept children.
   */
  public static final TreeModel createTestTreeModel() {
    TreeNode rootNode = createTreeNode("root", "Root");
    TreeNode child1Node = createTreeNode("1", "Child 1");
    TreeNode child11Node = createTreeNode("1.1", "Child 1.1");
    child11Node.setAllowsChildren(false);
    TreeNode child12Node = createTreeNode("1.2", "Child 1.2");
    child12Node.setAllowsChildren(false);
    child1Node.add(child11Node);
    child1Node.add(child12Node);
    rootNode.add(child1Node);
    TreeNode child2Node = createTreeNode("2", "Child 2");
    TreeNode child21Node = createTreeNode("2.1", "Child 2.1");
    TreeNode child211Node = createTreeNode("2.1.1", "Child 2.1.1");
    child211Node.setAllowsChildren(false);
    child21Node.add(child211Node);
    TreeNode child212Node = createTreeNode("2.1.2", "Child 2.1.2");
    child212Node.setAllowsChildren(false);
    child21Node.add(child212Node);
    child2Node.add(child21Node);
    TreeNode child22Node = createTreeNode("2.2", "Child 2.2");
    child22Node.setAllowsChildren(false);
    child2Node.add(child22Node);
    rootNode.add(child2Node);
    TreeNode child3Node = createTreeNode("3", "Child 3");
    child3Node.setAllowsChildren(false);
    rootNode.add(child3Node);
    TreeNode child4Node = createTreeNode("4", "Child 5");
    child4Node.setAllowsChildren(false);
    rootNode.add(child4Node);
    TreeModel model = new TreeModel(rootNode);
    return model;
  }

  /**
   * The id goes to the node, where it drives lookups and equality; the name goes only into the
   * user object, for rendering.
   */
  private static TreeNode createTreeNode(String id, String name) {
    DefaultTreeObject userObject = new DefaultTreeObject();
    userObject.setRenderName(name);
    TreeNode node = new TreeNode(id, userObject);
    return node;
  }
}
