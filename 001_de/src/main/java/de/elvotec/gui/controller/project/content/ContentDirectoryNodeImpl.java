package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Common base for entries of the content directory list, shared by contents and content groups.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentDirectoryNodeImpl extends BaseNode implements ContentDirectoryNode {


	private static final long serialVersionUID = -2123622076490903590L;
	
	
	
	/**
	 * The node type of this node.
	 */
	private final int nodeType;
	
	/**
	 * The description of the object.
	 */
	protected String description;
	
	/**
	 * Public and read through getChecked, so it can be written directly as well as through
	 * setChecked.
	 */
	public boolean checked;
	
	
	
	/**
	 * The node inherits the database identity of the owning list view, so all entries of one list
	 * use the same database.
	 */
	ContentDirectoryNodeImpl(ContentDirectoryListViewImpl owner, int nodeType, String path) {
		super(owner.getDBIdent(), path);
		
		this.nodeType = nodeType;
	}

	/**
	 * @return the nodeType
	 */
	public int getNodeType() {
		return nodeType;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the checked
	 */
	public boolean getChecked() {
		return checked;
	}

	/**
	 * @param checked the checked to set
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
