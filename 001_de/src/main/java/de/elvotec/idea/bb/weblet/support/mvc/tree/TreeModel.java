/*
 * Holds a tree of TreeNode objects for the weblet MVC layer and keeps selection as a flag on each
 * node instead of in a Swing selection model. Nodes are found by id with a depth-first search from
 * the root. Selecting a node clears the flag on every leaf of the tree, then marks the node and
 * each of its ancestors up to the root. The inherited change notifications and listener
 * registration are overridden with empty bodies, so changes made through this model reach no
 * listener. Each node reachable from the root is expected to be a TreeNode, because lookups and
 * path selection cast to it.
 */
package de.elvotec.idea.bb.weblet.support.mvc.tree;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;

import java.util.Enumeration;
import java.util.EventListener;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;

@RevisionInfo(
  revision = "$Revision: 61735 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class TreeModel extends DefaultTreeModel implements LSModel {
  private static final long serialVersionUID = 1L;

  public TreeModel(javax.swing.tree.TreeNode rootNode) {
    super(rootNode);
  }

  /**
   * Starts the search at the current root and returns null when id is null or no node carries that
   * id.
   */
  public TreeNode findNode(String id) {
    return (TreeNode)findNode((javax.swing.tree.TreeNode)this.getRoot(), id);
  }

  public void selectLeafNode(String nodeId) {
    TreeNode node = this.findNode(nodeId);
    this.selectLeafNode(node);
  }

  /**
   * Clears the flag on every leaf of the node's tree and leaves inner nodes as they are, then
   * marks the node and its ancestors. If the node's root is not a TreeNode, the clearing step is
   * skipped.
   */
  public void selectLeafNode(TreeNode node) {
    javax.swing.tree.TreeNode root = node.getRoot();
    if(root instanceof TreeNode) {
      this.deselectNodes((TreeNode)root, false);
    }

    this.selectNodes(node);
  }

  /**
   * Walks the subtree recursively. Leaves are always cleared, and inner nodes are cleared only
   * when all is true. A child that is not a TreeNode is skipped along with its whole subtree.
   */
  public void deselectNodes(TreeNode parent, boolean all) {
    if(parent != null) {
      if(parent.isLeaf()) {
        parent.setSelected(false);
      } else {
        if(all) {
          parent.setSelected(false);
        }

        if(parent.hasChildNodes()) {
          Enumeration node = parent.children();

          while(node.hasMoreElements()) {
            javax.swing.tree.TreeNode child = (javax.swing.tree.TreeNode)node.nextElement();
            if(child instanceof TreeNode) {
              this.deselectNodes((TreeNode)child, all);
            }
          }
        }

      }
    }
  }

  public void selectNodes(String nodeId) {
    TreeNode node = this.findNode(nodeId);
    this.selectNodes(node);
  }

  public void selectNodes(TreeNode node) {
    this.selectNodes(node, true);
  }

  /**
   * getPathToRoot lists the root first and the node last, so the loop sets the node a second time.
   * In the test tree, selecting 2.1.1 sets root, 2, 2.1 and 2.1.1.
   */
  public void selectNodes(TreeNode node, boolean selected) {
    if(node != null) {
      node.setSelected(selected);
      javax.swing.tree.TreeNode[] pathNodes = this.getPathToRoot(node);
      int length = pathNodes.length;

      for(int i = 0; i < length; ++i) {
        TreeNode tn = (TreeNode)pathNodes[i];
        tn.setSelected(selected);
      }

    }
  }

  /**
   * Pre-order depth-first search that returns the first match, so when ids repeat, the node met
   * first wins.
   */
  private javax.swing.tree.TreeNode findNode(javax.swing.tree.TreeNode parent, String id) {
    if(id == null) {
      return null;
    } else if(id.equals(((TreeNode)parent).getId())) {
      return parent;
    } else {
      if(parent.getChildCount() > 0) {
        javax.swing.tree.TreeNode foundParent = null;

        for(int i = 0; i < parent.getChildCount(); ++i) {
          foundParent = this.findNode(parent.getChildAt(i), id);
          if(foundParent != null) {
            return foundParent;
          }
        }
      }

      return null;
    }
  }

  /**
   * This method and the overrides after it have empty bodies, so inserts, changes and removals
   * notify no one, and addTreeModelListener registers nothing.
   */
  public void nodesWereInserted(javax.swing.tree.TreeNode node, int[] childIndices) {
  }

  public void addTreeModelListener(TreeModelListener l) {
  }

  protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
  }

  protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
  }

  protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
  }

  protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
  }

  /**
   * Returns null instead of an array, as getTreeModelListeners also does, so callers must check
   * for null.
   */
  public <T extends EventListener> T[] getListeners(Class<T> listenerType) {
    return null;
  }

  public TreeModelListener[] getTreeModelListeners() {
    return null;
  }

  public void nodeChanged(javax.swing.tree.TreeNode node) {
  }

  public void nodesChanged(javax.swing.tree.TreeNode node, int[] childIndices) {
  }

  public void nodeStructureChanged(javax.swing.tree.TreeNode node) {
  }

  public void nodesWereRemoved(javax.swing.tree.TreeNode node, int[] childIndices, Object[] removedChildren) {
  }

  public void removeTreeModelListener(TreeModelListener l) {
  }
}
