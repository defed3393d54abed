/*
 * Directory list entry for a content group. The constructor fixes the node type to
 * NODETYPE_CONTENT_GROUP and stores the database id. The last change time stays null until
 * setLastChangeTime is called.
 */
package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Date;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
class ContentGroupViewImpl extends ContentDirectoryNodeImpl implements ContentGroupView {
	
	private static final long serialVersionUID = 683013860852852068L;
	
	
	
	private Object databaseId;
	private Date lastChangeTime;	
	
	
	
	ContentGroupViewImpl(ContentDirectoryListViewImpl owner, String path, Object databaseId) {
		super(owner, NODETYPE_CONTENT_GROUP, path);
		
		this.databaseId = databaseId;
	}

	/**
	 * @return the lastChangeTime
	 */
	public Date getLastChangeTime() {
		return lastChangeTime;
	}

	/**
	 * @param lastChangeTime the lastChangeTime to set
	 */
	public void setLastChangeTime(Date lastChangeTime) {
		this.lastChangeTime = lastChangeTime;
	}
}
