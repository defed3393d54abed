/*
 * Tree node for a content group that mirrors its children in a private typed list. Overriding
 * addChild and clearChildren keeps that list in step with the base class children. getChildren
 * returns this list, and sortChildren reorders only this list in place by a locale-aware
 * comparison of the children's names.
 */
package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.gui.component.UIComponent;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
class ContentGroupTreeViewImpl extends BaseNode implements ContentGroupTreeView {

	private static final long serialVersionUID = -9027894270204313168L;
	
	public ContentGroupTreeViewImpl(DBIdent dbIdent, String path) {
		super(dbIdent, path);
	}

	Map<String, ContentGroupTreeView> childGroupsMap = new HashMap<String, ContentGroupTreeView>(20);
	
	// manages the child groups of the current group
	private List<ContentGroupTreeView> childGroups = new ArrayList<ContentGroupTreeView>();
	
	String description;
	boolean hasChildren;
	boolean open = false;

	
	
	/* (non-Javadoc)
	 * @see de.elvotec.gui.component.UIComponent#getChildren()
	 */
	@Override
	public List<ContentGroupTreeView> getChildren() {
		// Returns the live list, not a copy. Changes made through it alter this node's list
		// without updating the base class children.
		return childGroups;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the hasChildren
	 */
	public boolean getHasChildren() {
		return hasChildren;
	}	
	
	/**
	 * @return the open
	 */
	public boolean getOpen() {
		return open;
	}
	
	/* (non-Javadoc)
	 * @see de.elvotec.gui.component.UIComponentBase#addChild(de.elvotec.gui.component.UIComponent)
	 */
	@Override
	public void addChild(UIComponent child) {
		// The cast runs before super.addChild, so a child that is not a ContentGroupTreeView
		// throws ClassCastException and ends up in neither list.
		childGroups.add((ContentGroupTreeView)child);
		super.addChild(child);
	}

	/* (non-Javadoc)
	 * @see de.elvotec.gui.component.UIComponentBase#clearChildren()
	 */
	@Override
	public void clearChildren() {
		// Both lists are cleared so the typed list never keeps groups that the base class has
		// dropped.
		childGroups.clear();
		super.clearChildren();
	}

	/**
	 * Sorts the child groups by name.
	 */
	public void sortChildren() {
		Collections.sort(childGroups, new Comparator<UIComponent>() {

			// Collator.getInstance uses the default locale, so names are ordered by that
			// language's rules rather than by raw char codes. A new collator is made for each sort
			// call.
			private Collator collator = Collator.getInstance();
			
			public int compare(UIComponent o1, UIComponent o2) {
				// Every child must be a ContentGroupTreeViewImpl, because the comparison reads its
				// name field directly.
				ContentGroupTreeViewImpl cgt1 = (ContentGroupTreeViewImpl)o1;
				ContentGroupTreeViewImpl cgt2 = (ContentGroupTreeViewImpl)o2;
				
				int result = collator.compare(cgt1.name, cgt2.name);
				return result;
			}
		});
	}
}
