package de.elvotec.db.access.controller.project.content;

import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.xmaps.content.ContentChangeInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.content.ContentQueryImpl;

/**
 * The operations on the contents of one project database. Contents are named by full path
 * (group path + '/' + name); a content has a draft and/or a final version.
 */
public interface ContentController {

	/**
	 * Returns null when no version of the status is stored at the path. The caller's existence
	 * checks rely on that null.
	 */
	StandardContent readContent(Requestor requestor, String fullPath, ContentStatus status);

	/**
	 * True when readContent finds a version. The whole content is read to decide this.
	 */
	boolean contentExists(Requestor requestor, String fullPath, ContentStatus status);

	/**
	 * @return a new, not stored content of the type
	 */
	StandardContent createContent(Requestor requestor, int contentType);

	/**
	 * @return a new, not stored content of the type at the full path
	 */
	StandardContent createContent(Requestor requestor, String fullPath, int contentType);

	/**
	 * The part after the last '/' is the name and the part before it is the group path. For
	 * example, "a/b/c" gives group "a/b" and name "c", while "c" and "/c" get no group. Nothing is
	 * stored.
	 */
	StandardContent createContent(Requestor requestor, String fullPath, int contentType, String description);

	/**
	 * @param overwrite true to replace a stored version of the same path
	 * @param createGroups true to create missing content groups
	 */
	void insertContent(Requestor requestor, StandardContent content, boolean overwrite, boolean createGroups);

	/**
	 * Stores the content at the full path.
	 *
	 * @param exclusive true to fail if a version of the path exists
	 */
	void insertContent(Requestor requestor, StandardContent content, String fullPath, boolean createGroups, boolean exclusive);

	/**
	 * @param callback receives a failure instead of the caller
	 */
	void insertContent(Requestor requestor, StandardContent content, boolean overwrite, boolean createGroups, boolean blockTriggers,
	                   boolean withVersion, ManagerCallback callback);

	/**
	 * Overwrites the stored version of the same status and creates missing groups. The update
	 * event fires before storing, so it sees the old data.
	 */
	void updateContent(Requestor requestor, StandardContent content);

	/**
	 * As above, but with a callback a storing failure goes to it and is not thrown.
	 */
	void updateContent(Requestor requestor, StandardContent content, boolean noAttributes, ManagerCallback callback);

	/**
	 * Stores the content that was read from srcPath (moving it if its path changed).
	 */
	void updateContent(Requestor requestor, ProcessInfo processInfo, String srcPath, StandardContent content, boolean archive);

	/**
	 * Deletes both versions of the content.
	 */
	void deleteContent(Requestor requestor, String fullPath);

	/**
	 * Deletes the draft first, then the final version, with a delete event before each. Each
	 * version is deleted in its own transaction.
	 */
	void deleteContent(Requestor requestor, String fullPath, ProcessInfo processInfo);

	/**
	 * Deletes one version of the content.
	 */
	void deleteContent(Requestor requestor, String fullPath, ContentStatus status);

	/**
	 * Makes the draft the final version.
	 */
	void releaseContent(Requestor requestor, String fullPath);

	/**
	 * Does nothing without a draft. An existing final version is overwritten.
	 */
	void releaseContent(Requestor requestor, String fullPath, ProcessInfo processInfo);

	/**
	 * Releases the changed parts of the draft (the whole draft is released).
	 *
	 * @return the change info of the released parts
	 */
	ContentChangeInfo releaseContentParts(Requestor requestor, String contentId, ContentChangeInfo changeInfo);

	/**
	 * Releases the draft at the full path of oid.
	 */
	void releaseContentParts(Requestor requestor, ContentIdentity oid, ContentChangeInfo changeInfo, boolean useAttributeProxy);

	/**
	 * Copies each existing version (final first) with a new GUID. A different version of the same
	 * status at destPath makes it fail, and a final copy already stored stays.
	 */
	void copyContent(Requestor requestor, String srcPath, String destPath, String description);

	/**
	 * Copies the content to the path of newAttributes, taking its description.
	 */
	void copyContent(Requestor requestor, String srcPath, StandardContent newAttributes, boolean archive, ProcessInfo processInfo);

	/**
	 * Copies, then deletes the source. The same path does nothing.
	 */
	void moveContent(Requestor requestor, String srcPath, String destPath, String description);

	void moveContent(Requestor requestor, String srcPath, String destPath, String description, ProcessInfo processInfo);

	/**
	 * @param pageSize entries per page, -1 for all
	 */
	ContentPage listContents(Requestor requestor, String groupPath, ContentStatus status, int pageSize);

	/**
	 * Status 1 lists final versions, 2 lists drafts, any other value lists both. A non-empty name
	 * is a like pattern. checkConstraints keeps only contents that grant the requestor read
	 * access.
	 */
	ContentPage listContents(Requestor requestor, ContentQueryImpl query, int pageSize, boolean useCache, boolean checkConstraints);

	/**
	 * The page must come from this controller.
	 */
	ContentPage pageDown(Requestor requestor, ContentPage page);

	ContentPage pageUp(Requestor requestor, ContentPage page);

	/**
	 * Pages up until no page lies above.
	 */
	ContentPage top(Requestor requestor, ContentPage page);

	ContentPage bottom(Requestor requestor, ContentPage page);
}
