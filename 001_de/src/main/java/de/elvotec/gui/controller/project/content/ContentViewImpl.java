package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Date;
import java.util.Map;

/**
 * List entry for one content, always created with node type NODETYPE_CONTENT.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
class ContentViewImpl extends ContentDirectoryNodeImpl implements ContentView {

	private static final long serialVersionUID = 3532650484591962128L;
	
	/**
	 * The database ID of the content.
	 */
	Object databaseId;
	
	/**
	 * Holds a CONTENTSTATUS value; stays 0, matching no constant, until assigned.
	 */
	int contentStatus;
	
	/**
	 * The content type of the content.
	 */
	short contentType;
	
	Date lastChangeTime;
	
	/**
	 * Null until assigned, and getAttributes returns it as is without a copy.
	 */
	Map<String, String> attributes;
	
	
	
	ContentViewImpl(ContentDirectoryListViewImpl owner, String path, Object databaseId) {
		super(owner, NODETYPE_CONTENT, path);
		this.databaseId = databaseId;
	}

	/**
	 * @return the attributes
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * @return the contentStatus
	 */
	public int getContentStatus() {
		return contentStatus;
	}

	/**
	 * @return the contentType
	 */
	public short getContentType() {
		return contentType;
	}

	/**
	 * @return the lastChangeTime
	 */
	public Date getLastChangeTime() {
		return lastChangeTime;
	}	
}
