package de.elvotec.db.access.controller.project.content.group;

import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.util.Requestor;

/**
 * The operations on the content groups of one project database; groups are named by path (names
 * separated by '/').
 */
public interface ContentGroupController {

	/**
	 * True if a group is stored under this path.
	 */
	boolean contentGroupExists(Requestor requestor, String path);

	/**
	 * @return a new, not stored group for the path
	 */
	ContentGroup createContentGroup(Requestor requestor, String path);

	/**
	 * @return the stored group of the path, created with its parents if missing
	 */
	ContentGroup forceContentGroup(Requestor requestor, String path);

	/**
	 * @return the stored group of the path, null if none
	 */
	ContentGroup readContentGroup(Requestor requestor, String path);

	/**
	 * @return the stored group of the path (its children reachable to the given depth)
	 */
	ContentGroup readContentGroupTree(Requestor requestor, String path, int levels);

	/**
	 * @param overwrite true to replace a stored group of the same path
	 * @param createParents true to create missing parent groups
	 */
	void insertContentGroup(Requestor requestor, ContentGroup group, boolean overwrite, boolean createParents);

	/**
	 * Stores the changed state of an already stored group.
	 */
	void updateContentGroup(ProcessInfo processInfo, Requestor requestor, ContentGroup group);

	/**
	 * Deletes the group with its sub groups and contents.
	 */
	void deleteContentGroup(ProcessInfo processInfo, Requestor requestor, String path);

	/**
	 * Releases the drafts of the contents of the group (and of its sub groups if recursive).
	 */
	void releaseContentGroup(ProcessInfo processInfo, Requestor requestor, String path, boolean recursive);

	/**
	 * Copies the group with its sub groups and their contents to destPath; a non-null description
	 * goes to the copied top group only.
	 */
	void copyContentGroup(ProcessInfo processInfo, Requestor requestor, String srcPath, String destPath, String description);

	/**
	 * Copies the group to the path of newGroupAttributes.
	 */
	void copyContentGroup(ProcessInfo processInfo, Requestor requestor, String srcPath, ContentGroup newGroupAttributes,
	                      StandardContent newContentAttributes, boolean updateSubobjects, boolean archive);

	/**
	 * Copies to destPath, then deletes the source; a move into the group's own subtree is
	 * rejected, and the same path does nothing.
	 */
	void moveContentGroup(ProcessInfo processInfo, Requestor requestor, String srcPath, String destPath, String description);

	/**
	 * Moves the group to the path of newGroupAttributes.
	 */
	void moveContentGroup(ProcessInfo processInfo, Requestor requestor, String srcPath, ContentGroup newGroupAttributes,
	                      StandardContent newContentAttributes, boolean updateSubobjects, boolean archive);
}
