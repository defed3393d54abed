package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.gui.component.UIComponent;

/**
 * Child names used with addNamedChild; the root implementation keeps typed references only for
 * these two names.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentDirectoryView extends UIComponent {
	/**
	 * The name of the ContentGroupTreeViewImpl-child.
	 */
	String CHILD_CONTENT_GROUP_TREE_VIEW = "contentGroupTreeView";
	
	/**
	 * The name of the ContentDirectoryListViewImpl-child.
	 */
	String CHILD_CONTENT_DIRECTORY_LIST_VIEW = "contentDirectoryListView";
	
	
	
	/**
	 * @return the ContentGroupTreeViewImpl.
	 */
	ContentGroupTreeView getContentGroupTreeView();
	
	/**
	 * @return the ContentDirectoryListViewImpl.
	 */
	ContentDirectoryListView getContentDirectoryListView();
}
