package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.gui.component.UIComponent;

import java.util.List;

/**
 * One node of the content group tree; children are again tree views, so the structure nests to any
 * depth.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentGroupTreeView extends UIComponent {
	/**
	 * @return Name of the content group.
	 */
	String getName();
	
	/**
	 * @return Path of the content group.
	 */
	String getPath();
	
	String getDescription();
	
	/**
	 * Sets the path of this UI component.
	 * @param path Path to set.
	 */
	void setPath(String path);
	
	/**
	 * Indicates if the group has child groups and as a result if here an expanding option can be added.
	 * @return True, if the group should have an expanding option.
	 */
	boolean getHasChildren();
	
	/**
	 * Indicates if this group whould be shown expanded on showing the group tree.
	 * @return True, if group should be expanded.
	 */
	boolean getOpen();
	
	/**
	 * @return Child groups of the content group.
	 */
	List<ContentGroupTreeView> getChildren();
}
