/*
 * Adds a string id and a selected flag to a Swing mutable tree node. The id is the node's identity
 * for equality, hashing and lookups in TreeModel, and TreeModel's selection methods read and write
 * the flag.
 */
package de.elvotec.idea.bb.weblet.support.mvc.tree;

import de.elvotec.common.revision.RevisionInfo;

import javax.swing.tree.DefaultMutableTreeNode;

@RevisionInfo(
  revision = "$Revision: 61735 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class TreeNode extends DefaultMutableTreeNode {
  private static final long serialVersionUID = 1L;
  private String id;
  private boolean selected;

  /**
   * Starts unselected, with an empty DefaultTreeObject as the user object, so toString always has
   * a user object to print.
   */
  public TreeNode(String id) {
    this.id = id;
    this.selected = false;
    this.setUserObject(new DefaultTreeObject());
  }

  public TreeNode(String id, Object userObject) {
    this.id = id;
    this.selected = false;
    this.setUserObject(userObject);
  }

  public boolean hasChildNodes() {
    return this.getChildCount() > 0;
  }

  /**
   * True when the node has no next sibling, which also holds for the root and for a node without a
   * parent.
   */
  public boolean isLastElement() {
    return this.getNextSibling() == null;
  }

  public String getId() {
    return this.id;
  }

  public boolean isSelected() {
    return this.selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public String toString() {
    StringBuilder b = new StringBuilder(super.toString());
    b.append(" id=").append(this.getId());
    b.append(" isSelected=").append(this.isSelected());
    b.append(" hasChildNodes=").append(this.hasChildNodes());
    b.append(" isLastElement=").append(this.isLastElement());
    b.append(" userObject=").append(this.getUserObject().toString());
    return b.toString();
  }

  /**
   * Compares ids only, so two distinct nodes with the same id are equal whatever their position or
   * user object.
   */
  public boolean equals(Object obj) {
    if(obj instanceof TreeNode) {
      TreeNode node = (TreeNode)obj;
      return this.getId().equals(node.getId());
    } else {
      return false;
    }
  }

  /**
   * Depends only on id, which keeps it consistent with equals. For example, a null id gives 47 * 5
   * = 235.
   */
  public int hashCode() {
    int hash = 5;
    hash = 47 * hash + (this.id != null?this.id.hashCode():0);
    return hash;
  }
}
