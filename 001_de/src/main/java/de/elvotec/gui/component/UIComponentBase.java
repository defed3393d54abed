/*
 * Basic tree node that keeps its children in a map keyed by name, plus a back reference to its
 * parent. The parent is set whenever a child is added and cleared when children are removed.
 */
package de.elvotec.gui.component;

import de.elvotec.common.revision.RevisionInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 68834 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UIComponentBase implements UIComponent {

  private static final long serialVersionUID = 2904545339831594712L;
  private Map<String, UIComponent> children = new HashMap<String, UIComponent>();
  private UIComponent parent;

  /**
   * Iteration order follows the HashMap, not insertion order.
   */
  public Iterator<UIComponent> childIterator() {
    return children.values().iterator();
  }

  public UIComponent getParent() {
    return parent;
  }

  /**
   * The child must be a UIComponentBase or the cast throws ClassCastException. Unnamed children
   * get a key from the current count, so a child added after three others is stored as "unnamed3".
   */
  @Override
  public void addChild(final UIComponent child) {
    ((UIComponentBase) child).parent = this;
    children.put("unnamed" + children.size(), child);
  }

  @Override
  public void clearChildren() {
    // Removing through the values iterator also removes entries from the backing map, so each
    // parent link is cleared and the map is emptied in one pass.
    @SuppressWarnings("unchecked")
    Iterator<UIComponentBase> childIter = (Iterator) childIterator();
    while (childIter.hasNext()) {
      childIter.next().parent = null;
      childIter.remove();
    }
  }

  @Override
  public int childrenSize() {
    return children.size();
  }

  public void addNamedChild(final String name, final UIComponent child) {
    ((UIComponentBase) child).parent = this;
    children.put(name, child);
  }

  @Override
  public UIComponent getNamedChild(final String childId) {
    return children.get(childId);
  }
}
