/*
 * Contract for a serializable tree of UI components: each node exposes its parent, lets children
 * be added, cleared, counted and iterated, and finds a child by id.
 */
package de.elvotec.gui.component;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.Iterator;

@RevisionInfo(revision = "$Revision: 68834 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface UIComponent extends Serializable  {

  UIComponent getParent();

  void addChild(final UIComponent child);

  void clearChildren();

  int childrenSize();

  Iterator<? extends UIComponent> childIterator();

  UIComponent getNamedChild(String childId);
}
