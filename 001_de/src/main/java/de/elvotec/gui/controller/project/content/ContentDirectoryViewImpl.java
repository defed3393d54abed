/*
 * Root node of the content directory screen, created with an empty path. It caches typed
 * references to its two named child views, so the getters can hand them out without looking up or
 * casting children on every call.
 */
package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.gui.component.UIComponent;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
class ContentDirectoryViewImpl extends BaseNode implements ContentDirectoryView {
	
	private static final long serialVersionUID = 8436714136546768930L;
	
	
	
	ContentDirectoryListViewImpl cdlv;
	ContentGroupTreeViewImpl cgtv;
	boolean allGroupsOpen = false;

	
	
	public ContentDirectoryViewImpl(DBIdent dbIdent) {
		super(dbIdent, "");
	}

	/* (non-Javadoc)
	 * @see de.elvotec.gui.controller.project.content.ContentDirectoryView#getContentDirectoryListView()
	 */
	@Override
	public ContentDirectoryListView getContentDirectoryListView() {
		return cdlv;
	}

	/* (non-Javadoc)
	 * @see de.elvotec.gui.controller.project.content.ContentDirectoryView#getContentGroupTreeView()
	 */
	@Override
	public ContentGroupTreeView getContentGroupTreeView() {
		return cgtv;
	}

	/* (non-Javadoc)
	 * @see de.elvotec.gui.component.UIComponentBase#addNamedChild(java.lang.String, de.elvotec.gui.component.UIComponent)
	 */
	@Override
	public void addNamedChild(String name, UIComponent child) {
		// The child is registered with the base class first. A cache field is set only when the
		// name equals one of the two child constants; any other name is just passed through.
		super.addNamedChild(name, child);
		
		// store the group tree view and the directory list view to avoid casting it in every access...
		if (CHILD_CONTENT_DIRECTORY_LIST_VIEW.equals(name)) {
			// The cast throws ClassCastException if the component under this name is not the list
			// implementation. Until such a child is added, getContentDirectoryListView returns
			// null.
			cdlv = (ContentDirectoryListViewImpl)child;
		} else if (CHILD_CONTENT_GROUP_TREE_VIEW.equals(name)) {
			cgtv = (ContentGroupTreeViewImpl)child;
		}
	}		
}
