/*
 * Carries out the content group operations for one database, using the shared ContentGroupManager
 * for reads and inserts of single groups. Subtree work uses full scans of all ContentGroup and
 * StandardContent objects, matched by string paths. A group is in the subtree of P when its path
 * equals P or starts with P + "/". A content is in a group when its full path up to the last '/'
 * equals the group path. Delete, release and copy visit the subtree one group at a time, each step
 * in its own transactions, and move is a copy followed by a delete.
 */
package de.elvotec.db.access.controller.project.content.group;

import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.controller.project.content.ContentControllerImpl;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.project.content.group.ContentGroupManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.util.Requestor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The content group controller of one project database.
 */
public class ContentGroupControllerImpl implements ContentGroupController {
	private final DBIdent dbIdent;

	public ContentGroupControllerImpl(DBIdent dbIdent) {
		this.dbIdent = dbIdent;
	}

	/**
	 * ManagerFactory returns the same shared manager whatever dbIdent is, so the database is
	 * passed on each manager call instead.
	 */
	private ContentGroupManager groups() {
		return ManagerFactory.getContentGroupManager(dbIdent);
	}

	private ContentController contents() {
		// A new content controller is built on each call; the false flag is passed unchanged to
		// its constructor.
		return new ContentControllerImpl(dbIdent, false);
	}

	public boolean contentGroupExists(Requestor requestor, String path) {
		return readContentGroup(requestor, path) != null;
	}

	public ContentGroup createContentGroup(Requestor requestor, String path) {
		// Builds the group in memory only; nothing is read or stored, and requestor is unused.
		return BAO.ContentGroup().newContentGroupHierarchy(path);
	}

	public ContentGroup forceContentGroup(Requestor requestor, String path) {
		return groups().forceContentGroup(dbIdent, null, path, null);
	}

	public ContentGroup readContentGroup(Requestor requestor, String path) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			return groups().readContentGroup(dbIdent, tha, path);
		}
	}

	public ContentGroup readContentGroupTree(Requestor requestor, String path, int levels) {
		// levels is not passed on, so the result is the same as readContentGroup for the path.
		return readContentGroup(requestor, path);
	}

	public void insertContentGroup(Requestor requestor, ContentGroup group, boolean overwrite, boolean createParents) {
		// The manager takes createParents before overwrite, the reverse of this method's
		// parameters, so keep the arguments swapped when changing this call.
		groups().insertContentGroupNoTs(dbIdent, null, group, createParents, overwrite, null);
	}

	public void updateContentGroup(ProcessInfo processInfo, Requestor requestor, ContentGroup group) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			// The timestamp is set before persisting and is stored only when commitOnCleanup
			// commits the handler.
			group.setLastUpdateTime(System.currentTimeMillis());
			ManagerHelper.getDatabase(dbIdent, tha).makePersistent(tha, group, 0);
			tha.commitOnCleanup();
		}
	}

	/**
	 * @return the paths of the stored groups at or below the path, deepest first
	 */
	private List<String> subtree(final String path) {
		// The TreeSet sorts the paths and removes duplicates, and an ancestor always sorts before
		// its descendants because it is their prefix. Reversing the list puts each group before
		// its ancestors, e.g. a, a/b, a/b/c, a/c becomes a/c, a/b/c, a/b, a.
		Set<String> result = new TreeSet<String>();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			for (ContentGroup group : ManagerHelper.select(dbIdent, tha, ContentGroup.class, null)) {
				String groupPath = group.getPath();
				// The added "/" stops a sibling such as "ab" from matching path "a"; groups with a
				// null path are skipped.
				if (groupPath != null && (groupPath.equals(path) || groupPath.startsWith(path + "/"))) {
					result.add(groupPath);
				}
			}
		}
		List<String> list = new ArrayList<String>(result);
		Collections.reverse(list);
		return list;
	}

	/**
	 * @return the full paths of the contents directly in the group
	 */
	private List<String> contentPaths(final String groupPath) {
		Set<String> result = new TreeSet<String>();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			for (StandardContent content : ManagerHelper.select(dbIdent, tha, StandardContent.class, null)) {
				String fullPath = BAO.StandardContent().getFullPath(content);
				// slash > 0 skips contents with no '/' or only a leading one. The prefix must
				// equal the group exactly, so "a/b/x" belongs to "a/b" but not to "a".
				int slash = fullPath == null ? -1 : fullPath.lastIndexOf('/');
				if (slash > 0 && fullPath.substring(0, slash).equals(groupPath)) {
					result.add(fullPath);
				}
			}
		}
		return new ArrayList<String>(result);
	}

	public void deleteContentGroup(ProcessInfo processInfo, Requestor requestor, String path) {
		// Because children come first, each sub group is emptied and removed before its parent.
		// Contents are deleted one by one through the content controller, and the group is then
		// deleted in its own transaction.
		for (String groupPath : subtree(path)) {
			for (String contentPath : contentPaths(groupPath)) {
				contents().deleteContent(requestor, contentPath, processInfo);
			}
			try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
				tha.beginIfFirst();
				// The group is read again by path and skipped if it is already gone, so a group
				// missing from the table does not cause a failure.
				ContentGroup group = groups().readContentGroup(dbIdent, tha, groupPath);
				if (group != null) {
					ManagerHelper.getDatabase(dbIdent, tha).delete(tha, group, 0);
				}
				tha.commitOnCleanup();
			}
		}
	}

	public void releaseContentGroup(ProcessInfo processInfo, Requestor requestor, String path, boolean recursive) {
		// Without recursion only the path itself is used, even when no group is stored for it,
		// because contentPaths matches contents by path alone.
		List<String> groupPaths = recursive ? subtree(path) : Collections.singletonList(path);
		for (String groupPath : groupPaths) {
			for (String contentPath : contentPaths(groupPath)) {
				contents().releaseContent(requestor, contentPath, processInfo);
			}
		}
	}

	public void copyContentGroup(ProcessInfo processInfo, Requestor requestor, String srcPath, String destPath, String description) {
		List<String> groupPaths = subtree(srcPath);
		// subtree gives children first, so it is reversed here to create each parent copy before
		// its sub groups.
		Collections.reverse(groupPaths);
		for (String groupPath : groupPaths) {
			// The source prefix is replaced: copying "a" to "x/y" maps group "a/b" to "x/y/b".
			String target = destPath + groupPath.substring(srcPath.length());
			ContentGroup source = readContentGroup(requestor, groupPath);
			// An existing target group is kept and not overwritten, but the source contents are
			// still copied into it below.
			if (source != null && !contentGroupExists(requestor, target)) {
				ContentGroup copy = DBReplicationVisitor.defaultReplicate(source);
				int slash = target.lastIndexOf('/');
				// The name becomes the last segment of the target path, and the parent is cleared
				// before the insert with createParents set to true.
				copy.setName(target.substring(slash + 1));
				BAO.ContentGroup().setPath(copy, target);
				copy.setParent(null);
				// The new description applies only to the top copied group; its sub groups keep
				// their own descriptions.
				if (description != null && groupPath.equals(srcPath)) {
					copy.setDescription(description);
				}
				insertContentGroup(requestor, copy, false, true);
			}
			for (String contentPath : contentPaths(groupPath)) {
				// The content keeps its path below the group, e.g. "a/b/doc" copied from "a" to
				// "x/y" becomes "x/y/b/doc".
				contents().copyContent(requestor, contentPath, target + contentPath.substring(groupPath.length()), null);
			}
		}
	}

	public void copyContentGroup(ProcessInfo processInfo, Requestor requestor, String srcPath, ContentGroup newGroupAttributes,
	                             StandardContent newContentAttributes, boolean updateSubobjects, boolean archive) {
		// Only the path and description of newGroupAttributes are used; newContentAttributes,
		// updateSubobjects and archive do not affect the result.
		copyContentGroup(processInfo, requestor, srcPath, newGroupAttributes.getPath(), newGroupAttributes.getDescription());
	}

	public void moveContentGroup(ProcessInfo processInfo, Requestor requestor, String srcPath, String destPath, String description) {
		if (srcPath.equals(destPath)) {
			return;
		}
		// A move into its own subtree, such as "a" to "a/b", is rejected. A move from "a" to "ab"
		// passes, because the check adds "/".
		if (destPath.startsWith(srcPath + "/")) {
			throw new IllegalArgumentException("Cannot move content group " + srcPath + " into its own subtree " + destPath);
		}
		// The copy and the delete are not one transaction, so if the delete throws, groups remain
		// at both paths.
		copyContentGroup(processInfo, requestor, srcPath, destPath, description);
		deleteContentGroup(processInfo, requestor, srcPath);
	}

	public void moveContentGroup(ProcessInfo processInfo, Requestor requestor, String srcPath, ContentGroup newGroupAttributes,
	                             StandardContent newContentAttributes, boolean updateSubobjects, boolean archive) {
		moveContentGroup(processInfo, requestor, srcPath, newGroupAttributes.getPath(), newGroupAttributes.getDescription());
	}
}
