/*
 * Builds and steers a content directory UI for one project: paged list views of a group's
 * contents, trees of content groups, and single-node views. Each navigation method changes view
 * state such as path, page, position, filter or open flags, then passes the view to the abstract
 * transactionalOp with OP_REFRESH so a subclass reloads it. Batch actions on selected list nodes
 * run through multiObjectOp, which dispatches each node to the content or group controller, logs
 * and reports per-node failures, then refreshes through the first node. Edit methods take WRITE
 * locks from the discovered lock service. getEditContent keeps its lock URN in the session under
 * "contentUrn" so that unlockContent can clear it later.
 */
package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.controller.project.content.ContentOpProcessInfo;
import de.elvotec.db.access.controller.project.content.group.ContentGroupController;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.NonUniqueException;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryConstants;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.content.group.ContentGroupURN;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 65610 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class ContentDirectoryController {
	/**
	 * Used only by multiObjectOp, which logs every per-node failure here at info level before
	 * carrying on with the next node.
	 */
	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
	/**
	 * Looked up once per instance when the controller is built; editContentGroup and
	 * getEditContent take WRITE locks through it, and unlockContent releases them.
	 */
	private final LockService lockService = (LockService) Startup.getDiscoverSingleton().get(DSLockService.class);

	/**
	 * Operation codes read by the switch statements in multiObjectOp; the branch that runs also
	 * depends on whether the node is a content or a group.
	 */
	private static final int OP_DELETE = 0;
	private static final int OP_MOVE = 1;
	private static final int OP_COPY = 2;
	private static final int OP_RELEASE = 3;
	private static final int OP_UPDATE = 4;

	protected static final int CONTENT_STATUS_FINAL_ONLY = 1;
	protected static final int CONTENT_STATUS_DRAFT_ONLY = 2;
	protected static final int CONTENT_STATUS_DRAFT_PRIORITY = 3;
	protected static final int CONTENT_STATUS_FINAL_PRIORITY = 4;

	/**
	 * Values stored in the list view's position field; pageDown pairs GE with the last node shown
	 * and pageUp pairs LE with the first node shown, so GE and LE are always set together with an
	 * offset node, while TOP and BOTTOM are set with none.
	 */
	protected static final int POSITION_TOP = 0;
	protected static final int POSITION_GE_OFFSET = 1;
	protected static final int POSITION_LE_OFFSET = 2;
	protected static final int POSITION_BOTTOM = 3;

	/**
	 * The empty string marks the root group; preapreOpenPath adds no prefix for a node whose path
	 * is empty.
	 */
	protected static final String ROOT_PATH = "";

	protected static final int DEFAULT_PAGE_SIZE = 20;

	/**
	 * The only operation these methods pass to transactionalOp; the params array carries the view
	 * or node to reload.
	 */
	protected static final int OP_REFRESH = 1;

	/**
	 * Both children are built, and so refreshed, by their own transactionalOp calls before the
	 * composite is returned: the list starts at the root path with the default page size, and the
	 * tree opens the given paths.
	 */
	public ContentDirectoryView getRoot(final String projectId, final String[] openPathes) {
		DBIdent dbIdent = DBIdent.getProject(projectId);
		ContentDirectoryViewImpl cdv = new ContentDirectoryViewImpl(dbIdent);
		cdv.addNamedChild("contentDirectoryListView", getContentDirectoryList(projectId, ROOT_PATH));
		cdv.addNamedChild("contentGroupTreeView", getRootDirectory(projectId, openPathes));
		return cdv;
	}

	/**
	 * Reloads only the list child (cdlv); the group tree in the composite is left as it is.
	 */
	public void refresh(final ContentDirectoryView cdv) {
		ContentDirectoryViewImpl cdvi = (ContentDirectoryViewImpl) cdv;
		transactionalOp(cdvi.getDBIdent(), OP_REFRESH, new Object[] { cdvi.cdlv });
	}

	public ContentDirectoryListView getContentDirectoryList(final String project, final String path) {
		return getContentDirectoryList(project, path, DEFAULT_PAGE_SIZE, null);
	}

	public ContentDirectoryListView getContentDirectoryList(final String project, final String path, final int pageSize) {
		return getContentDirectoryList(project, path, pageSize, null);
	}

	/**
	 * requestedAttributes may be null, and the shorter overloads pass null; it is set before the
	 * first refresh so that the initial load already uses it.
	 */
	public ContentDirectoryListView getContentDirectoryList(final String project,
	                                                        final String path,
	                                                        final int pageSize,
	                                                        final Collection<String> requestedAttributes) {
		DBIdent dbIdent = DBIdent.getProject(project);
		ContentDirectoryListViewImpl cdlv = new ContentDirectoryListViewImpl(dbIdent, path, pageSize);
		cdlv.setRequestedAttributes(requestedAttributes);

		transactionalOp(dbIdent, OP_REFRESH, new Object[] { cdlv });
		return cdlv;
	}

	public void gotoPath(final ContentDirectoryListView cdlv, final String path) {
		ContentDirectoryListViewImpl cdlvi = (ContentDirectoryListViewImpl) cdlv;
		// The view is reset before the new path is set, so state from the previous folder is
		// cleared before the reload.
		cdlvi.reset();
		cdlvi.setPath(path);
		transactionalOp(cdlvi.getDBIdent(), OP_REFRESH, new Object[] { cdlv });
	}

	public void showGroups(final ContentDirectoryListView cdlv) {
		ContentDirectoryListViewImpl cdlvi = (ContentDirectoryListViewImpl) cdlv;
		// Only the flag changes; the position and page are kept, and the refresh applies them to
		// the list with groups included.
		cdlvi.showGroups = true;

		transactionalOp(cdlvi.getDBIdent(), OP_REFRESH, new Object[] { cdlvi });
	}

	public void hideGroups(final ContentDirectoryListView cdlv) {
		ContentDirectoryListViewImpl cdlvi = (ContentDirectoryListViewImpl) cdlv;
		cdlvi.showGroups = false;

		// adjust scroll position when the offset node is a group
		if (cdlvi.offset != null && cdlvi.offset.getNodeType() == 2) {
			if (cdlvi.position == POSITION_GE_OFFSET ||
					cdlvi.position == POSITION_LE_OFFSET) {
				cdlvi.position = POSITION_TOP;
				cdlvi.offset = null;
				cdlvi.currentPage = 1;
			}
		}

		transactionalOp(cdlvi.getDBIdent(), OP_REFRESH, new Object[] { cdlvi });
	}

	public void refresh(final ContentDirectoryListView cdlv) {
		ContentDirectoryListViewImpl cdlvi = (ContentDirectoryListViewImpl) cdlv;
		transactionalOp(cdlvi.getDBIdent(), OP_REFRESH, new Object[] { cdlvi });
	}

	public void top(final ContentDirectoryListView cdlv) {
		ContentDirectoryListViewImpl cdlvi = (ContentDirectoryListViewImpl) cdlv;
		// setPosition writes moreUp = false and leaves moreDown as it was, because null flags are
		// not applied.
		cdlvi.currentPage = 1;

		setPosition(cdlvi, POSITION_TOP, null, Boolean.FALSE, null);
	}

	public void pageUp(final ContentDirectoryListView cdlv) {
		ContentDirectoryListViewImpl cdlvi = (ContentDirectoryListViewImpl) cdlv;
		// Does nothing when the view reports no earlier page; otherwise nodes must hold at least
		// the first shown node.
		if (!cdlvi.moreUp) {
			return;
		}

		cdlvi.currentPage--;

		// Example: page 3 becomes 2 and anchors at or before the first shown node, with moreDown
		// set true; page 2 becomes 1 and jumps to TOP with moreUp false. The clamp keeps the page
		// at 1 or more.
		if (cdlvi.currentPage <= 1) {
			cdlvi.currentPage = 1;
			setPosition(cdlvi, POSITION_TOP, null, Boolean.FALSE, null);
		} else {
			setPosition(cdlvi, POSITION_LE_OFFSET, (ContentDirectoryNodeImpl) cdlvi.nodes.get(0), null, Boolean.TRUE);
		}
	}

	public void pageDown(final ContentDirectoryListView cdlv) {
		ContentDirectoryListViewImpl cdlvi = (ContentDirectoryListViewImpl) cdlv;
		if (!cdlvi.moreDown) {
			return;
		}

		cdlvi.currentPage++;

		// Example with maxPages 5: page 3 becomes 4, which is less than 5, so the next page starts
		// at or after the last shown node and moreUp becomes true; page 4 becomes 5, which goes to
		// BOTTOM with moreDown false. maxPages is whatever the last refresh left in the view.
		if (cdlvi.currentPage < cdlvi.maxPages) {
			setPosition(cdlvi, POSITION_GE_OFFSET, (ContentDirectoryNodeImpl) cdlvi.nodes.get(cdlvi.childrenSize() - 1), Boolean.TRUE, null);
		} else {
			cdlvi.currentPage = cdlvi.maxPages;
			setPosition(cdlvi, POSITION_BOTTOM, null, null, Boolean.FALSE);
		}
	}

	public void bottom(final ContentDirectoryListView cdlv) {
		ContentDirectoryListViewImpl cdlvi = (ContentDirectoryListViewImpl) cdlv;
		// Page count and position jump together; moreUp is left as it was because null is passed.
		cdlvi.currentPage = cdlvi.maxPages;

		setPosition(cdlvi, POSITION_BOTTOM, null, null, Boolean.FALSE);
	}

	public void delete(final IoletSession session, final ProcessInfo processInfo, final List nodes) {
		// A null or empty selection returns before any controller call or refresh.
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		// The first node supplies the DBIdent for every node in the list and is also the object
		// handed to the refresh.
		ContentDirectoryNodeImpl firstNode = (ContentDirectoryNodeImpl) nodes.get(0);

		multiObjectOp(processInfo, session, firstNode.getDBIdent(), nodes, OP_DELETE, null);
		transactionalOp(firstNode.getDBIdent(), OP_REFRESH, new Object[] { firstNode });
	}

	public void release(final IoletSession session, final ProcessInfo processInfo, final List nodes) {
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		ContentDirectoryNodeImpl firstNode = (ContentDirectoryNodeImpl) nodes.get(0);

		// Content nodes whose status is 2 are skipped inside multiObjectOp; groups are always
		// released, including their sub-objects.
		multiObjectOp(processInfo, session, firstNode.getDBIdent(), nodes, OP_RELEASE, null);
		transactionalOp(firstNode.getDBIdent(), OP_REFRESH, new Object[] { firstNode });
	}

	public void move(final IoletSession session,
	                 final ProcessInfo processInfo,
	                 final List nodes,
	                 final ContentGroup newGroupAttributes,
	                 final StandardContent newContentAttributes,
	                 final boolean archive,
	                 final boolean subObjects) {
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		ContentDirectoryNodeImpl firstNode = (ContentDirectoryNodeImpl) nodes.get(0);

		// Moving is done with OP_UPDATE. The params order [group attributes, content attributes,
		// archive, subObjects] is read by index in multiObjectOp: content nodes use indexes 1 and
		// 2, group nodes use all four.
		multiObjectOp(processInfo, session, firstNode.getDBIdent(), nodes, OP_UPDATE, new Object[] { newGroupAttributes, newContentAttributes, (Boolean) archive, (Boolean) subObjects });
		transactionalOp(firstNode.getDBIdent(), OP_REFRESH, new Object[] { firstNode });
	}

	public void copy(final IoletSession session,
	                 final ProcessInfo processInfo,
	                 final List nodes,
	                 final ContentGroup newGroupAttributes,
	                 final StandardContent newContentAttributes,
	                 final boolean archive,
	                 final boolean subObjects) {
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		ContentDirectoryNodeImpl firstNode = (ContentDirectoryNodeImpl) nodes.get(0);

		// Same params layout as move; nodes copied into their own location get a "copyOf_" name in
		// multiObjectOp.
		multiObjectOp(processInfo, session, firstNode.getDBIdent(), nodes, OP_COPY, new Object[] { newGroupAttributes, newContentAttributes, (Boolean) archive, (Boolean) subObjects });
		transactionalOp(firstNode.getDBIdent(), OP_REFRESH, new Object[] { firstNode });
	}

	public ContentDirectoryListView getFilteredContentList(final String project, final Filter filter) {
		DBIdent dbIdent = DBIdent.getProject(project);
		// Built without a path; the filter alone decides the contents.
		ContentDirectoryListViewImpl cdlv = new ContentDirectoryListViewImpl(dbIdent, null);
		cdlv.filter = filter;
		cdlv.showGroups = false; // filtered list without groups

		transactionalOp(dbIdent, OP_REFRESH, new Object[] { cdlv });
		return cdlv;
	}

	public void setFilter(final ContentDirectoryListView cdlv, final Filter filter) {
		ContentDirectoryListViewImpl cdlvi = (ContentDirectoryListViewImpl) cdlv;

		cdlvi.filter = filter;
		// The page is reset to the top because the old offset node may not be part of the newly
		// filtered result.
		cdlvi.position = POSITION_TOP;
		cdlvi.offset = null;
		cdlvi.currentPage = 1;

		transactionalOp(cdlvi.getDBIdent(), OP_REFRESH, new Object[] { cdlvi });
	}

	public ContentGroupTreeView getRootDirectory(final String project, final String[] openPathes) {
		DBIdent dbIdent = DBIdent.getProject(project);

		ContentGroupTreeViewImpl cgtv = new ContentGroupTreeViewImpl(dbIdent, ROOT_PATH);
		// The root is opened before any requested path is prepared below it.
		cgtv.open = true;

		if (openPathes != null) {
			for (int i = 0; i < openPathes.length; i++) {
				preapreOpenPath(cgtv, openPathes[i]);
			}
		}

		// Only an empty, non-null array asks for every group to open; null opens just the root,
		// and ["a/b"] opens the root, a and a/b.
		boolean openAll = openPathes != null && openPathes.length == 0;
		transactionalOp(dbIdent, OP_REFRESH, new Object[] { cgtv, openAll });
		return cgtv;
	}

	public void open(final ContentGroupTreeView cgtv) {
		ContentGroupTreeViewImpl cgtvi = (ContentGroupTreeViewImpl) cgtv;
		cgtvi.open = true;

		// FALSE limits the reload to the flags already set instead of opening every group.
		transactionalOp(cgtvi.getDBIdent(), OP_REFRESH, new Object[] { cgtvi, Boolean.FALSE });
	}

	public void close(final ContentGroupTreeView cgtv) {
		ContentGroupTreeViewImpl cgtvi = (ContentGroupTreeViewImpl) cgtv;
		cgtvi.open = false;

		transactionalOp(cgtvi.getDBIdent(), OP_REFRESH, new Object[] { cgtvi, Boolean.FALSE });
	}

	public void openPath(final ContentGroupTreeView cgtv, final String path) {
		ContentGroupTreeViewImpl cgtvi = (ContentGroupTreeViewImpl) cgtv;

		preapreOpenPath(cgtvi, path);

		transactionalOp(cgtvi.getDBIdent(), OP_REFRESH, new Object[] { cgtvi, Boolean.FALSE });
	}

	public void openAllGroups(final ContentDirectoryView cdv) {
		ContentDirectoryViewImpl cdvi = (ContentDirectoryViewImpl) cdv;

		cdvi.allGroupsOpen = true;

		// The all-open flag is kept on the composite while the tree itself is reloaded with
		// openAll TRUE.
		transactionalOp(cdvi.cgtv.getDBIdent(), OP_REFRESH, new Object[] { cdvi.cgtv, Boolean.TRUE });
	}

	public void closeAllGroups(final ContentDirectoryView cdv) {
		ContentDirectoryViewImpl cdvi = (ContentDirectoryViewImpl) cdv;

		cdvi.allGroupsOpen = false;
		// Clears the open flag on every descendant first, so the reload with FALSE shows them
		// closed; the tree root keeps its own flag.
		closeAllDeep(cdvi.cgtv);

		transactionalOp(cdvi.cgtv.getDBIdent(), OP_REFRESH, new Object[] { cdvi.cgtv, Boolean.FALSE });
	}

	public void refresh(final ContentGroupTreeView cgtv) {
		ContentGroupTreeViewImpl cgtvi = (ContentGroupTreeViewImpl) cgtv;

		// Passes only the tree, without the open-all flag that the other tree calls add as a
		// second element.
		transactionalOp(cgtvi.getDBIdent(), OP_REFRESH, new Object[] { cgtvi });
	}

	public void delete(final ProcessInfo processInfo, final IoletSession session, final ContentGroupView cgv) {
		ContentGroupViewImpl cgvi = (ContentGroupViewImpl) cgv;

		ContentGroupController contentGroupController = ControllerFactory.getContentGroupController(cgvi.dbIdent);
		// The group is deleted by path without progress counters; the refresh then reloads the
		// parent view so the removed group disappears.
		contentGroupController.deleteContentGroup(processInfo, session, cgv.getPath());
		transactionalOp(cgvi.getDBIdent(), OP_REFRESH, new Object[] { cgvi.getParent() });
	}

	public void createContentGroup(DBIdent dbIdent, ContentGroup contentGroup) {
		ContentGroupController contentGroupController = ControllerFactory.getContentGroupController(dbIdent);
		// Inserts with a null requestor and both boolean options false.
		contentGroupController.insertContentGroup(null, contentGroup, false, false);
	}

	public void createContentGroup(String projectId, ContentGroup spec) {
		createContentGroup(DBIdent.getProject(projectId), spec);
	}

	public void moveContentGroup(final String prjID,
	                             final ProcessInfo progress,
	                             final IoletSession session,
	                             final String srcPath,
	                             final ContentGroup newGroupAttributes,
	                             final StandardContent newContentAttributes,
	                             final boolean updateSubobjects,
	                             final boolean archive) {

		final ContentGroupController contentGroupController = ControllerFactory.getContentGroupController(DBIdent.getProject(prjID));
		// Passes straight through to the group controller, which receives the parameters in the
		// same order, updateSubobjects before archive.
		contentGroupController.moveContentGroup(progress, session, srcPath, newGroupAttributes, newContentAttributes, updateSubobjects, archive);
	}

	public void copyContentGroup(final String prjID,
	                             final ProcessInfo progress,
	                             final IoletSession session,
	                             final String srcPath,
	                             final ContentGroup newGroupAttributes,
	                             final StandardContent newContentAttributes,
	                             final boolean updateSubobjects,
	                             final boolean archive) {

		final ContentGroupController contentGroupController = ControllerFactory.getContentGroupController(DBIdent.getProject(prjID));
		contentGroupController.copyContentGroup(progress, session, srcPath, newGroupAttributes, newContentAttributes, updateSubobjects, archive);
	}

	public ContentGroup getContentGroup(final String prjID, final String path) {
		final ContentGroupController contentGroupController = ControllerFactory.getContentGroupController(DBIdent.getProject(prjID));
		// Read with a null requestor; the result is returned as the controller gives it, which
		// editContentGroup treats as possibly null.
		return contentGroupController.readContentGroup(null, path);
	}

	public ContentGroup forceContentGroup(final String prjID, final String path) {
		final ContentGroupController contentGroupController = ControllerFactory.getContentGroupController(DBIdent.getProject(prjID));
		return contentGroupController.forceContentGroup(null, path);
	}

	public void releaseContentGroup(final String prjID, final ProcessInfo progress, final IoletSession session, final String path) {
		final ContentGroupController contentGroupController = ControllerFactory.getContentGroupController(DBIdent.getProject(prjID));
		contentGroupController.releaseContentGroup(progress, session, path, true);
	}

	/**
	 * Reads the group for the session, throws NoSuchObjectException when it is absent, then takes
	 * a WRITE lock on its ContentGroupURN. Unlike getEditContent, the URN is not stored in the
	 * session.
	 */
	public ContentGroup editContentGroup(final IoletSession session, final ContentGroupView groupView, final int i) {

		ContentGroupViewImpl groupViewImpl = (ContentGroupViewImpl) groupView;
		DBIdent dbIdent = groupViewImpl.getDBIdent();
		ContentGroupController contentGroupController = ControllerFactory.getContentGroupController(dbIdent);

		ContentGroup contentGroup = contentGroupController.readContentGroup(session, groupViewImpl.getPath());
		if (contentGroup == null) {
			throw new NoSuchObjectException(null);
		}

		lockService.lock(new ContentGroupURN(contentGroup), LockType.WRITE);

		return contentGroup;
	}

	public void release(final Requestor requestor, final ContentView cv) {
		ContentController contentController = ControllerFactory.getContentController(((ContentViewImpl) cv).dbIdent);
		contentController.releaseContent(requestor, cv.getPath());
	}

	public ContentData editContentData(final ContentView content, final String locale) {
		ContentController contentController = ControllerFactory.getContentController(((ContentViewImpl) content).dbIdent);
		// Reads with ContentStatus.DRAFTPRIORITY and returns the entry for the given locale from
		// the content's localized value set.
		StandardContent sc = contentController.readContent(null, content.getPath(), ContentStatus.DRAFTPRIORITY);
		ContentLocalizedValueSet lvs = sc.getLocvalues();

		return lvs.locvaluesGet(locale);
	}

	public ContentData editContentData(final String projectId, final String path, final String locale) {
		ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(projectId));

		StandardContent sc = contentController.readContent(null, path, ContentStatus.DRAFTPRIORITY);
		ContentLocalizedValueSet lvs = sc.getLocvalues();

		return lvs.locvaluesGet(locale);
	}

	public void updateContent(final IoletSession session,
	                          final String projectId,
	                          final StandardContent contentToUpdate,
	                          final boolean releaseLock) {
		// The project is resolved with fromAlias here, whereas most other methods use
		// DBIdent.getProject.
		DBIdent dbIdent = DBIdent.fromAlias(projectId);
		// The action comment key depends on whether the content being saved is marked final.
		if (contentToUpdate.getFinalStatus()) {
			BAO.StandardContent().addActionComment(contentToUpdate, "#vcManChangeRelease#");
		} else {
			BAO.StandardContent().addActionComment(contentToUpdate, "#vcManChange#");
		}
		ContentController contentController = ControllerFactory.getContentController(dbIdent);
		contentController.updateContent(session, contentToUpdate);

		// The unlock comes after the update, so the lock stays held for the whole write.
		if (releaseLock) {
			unlockContent(session, projectId, contentToUpdate);
		}
	}

	/**
	 * Unlocks the URN built from the content's project and full path; the URN kept by
	 * getEditContent is cleared from the session only when it belongs to this content.
	 */
	public void unlockContent(final IoletSession session, final String projectId, final StandardContent content) {
		EditContentURN storedUrn = (EditContentURN) session.removeAttribute("contentUrn");
		EditContentURN contentUrn = new EditContentURN(content);
		if (storedUrn != null && !storedUrn.equals(contentUrn)) {
			session.setAttribute("contentUrn", storedUrn);
		}

		// This content's lock is released whether or not a URN was found in the session.
		lockService.unlock(contentUrn);
	}

	public StandardContent editAttributes(final ContentView content) {
		ContentController contentController = ControllerFactory.getContentController(((ContentViewImpl) content).dbIdent);
		// Read-only access: no lock is taken, unlike in getEditContent.
		StandardContent sc = contentController.readContent(null, content.getPath(), ContentStatus.DRAFTPRIORITY);
		return sc;
	}

	public StandardContent editAttributes(final String projectId, final String path) {
		ContentController contentController = ControllerFactory.getContentController(DBIdent.fromAlias(projectId));

		StandardContent sc = contentController.readContent(null, path, ContentStatus.DRAFTPRIORITY);
		return sc;
	}

	public Constraints editConstraints(final String projectId, final String path) {
		ContentController contentController = ControllerFactory.getContentController(DBIdent.fromAlias(projectId));
		StandardContent sc = contentController.readContent(null, path, ContentStatus.DRAFTPRIORITY);
		return sc.getConstraints();
	}

	public Constraints editConstraints(final ContentView content) {
		ContentController contentController = ControllerFactory.getContentController(((ContentViewImpl) content).dbIdent);
		StandardContent sc = contentController.readContent(null, content.getPath(), ContentStatus.DRAFTPRIORITY);
		return sc.getConstraints();
	}

	public void delete(final Requestor requestor, final ContentView cv) {
		ContentController contentController = ControllerFactory.getContentController(((ContentViewImpl) cv).getDBIdent());

		contentController.deleteContent(requestor, cv.getPath());

		ContentViewImpl cvi = (ContentViewImpl) cv;
		// The parent view is refreshed so the deleted entry drops out of its list.
		transactionalOp(cvi.getDBIdent(), OP_REFRESH, new Object[] { cv.getParent() });
	}

	public StandardContent createContent(final IoletSession session, DBIdent dbIdent, final NewContentSpec spec) {
		ContentController contentController = ControllerFactory.getContentController(dbIdent);
		// The content's full path joins the target group path and the new name.
		String fullPath = ContentDirectoryPathSeparator.getFullPath(spec.getGroupPath(), spec.getName());

		StandardContent content = contentController.createContent(null, fullPath, spec.getType());
		// New content always starts as a draft.
		content.setFinalStatus(false);

		content.setType(spec.getType());
		content.setDescription(spec.getDescription());
		setCachingTime(session, content, dbIdent);

		// Inserts through the session after the leasing time is set, then reads back the draft so
		// the caller gets the stored state rather than the local object.
		contentController.insertContent(session, content, false, false);

		return contentController.readContent(session, fullPath, ContentStatus.DRAFTONLY); // updated version
	}

	/**
	 * A group leasing time greater than -1, including 0, wins. Otherwise the project parameter
	 * "default.leasing_time", given in minutes, is used. Example: "15" gives 15 * 60 * 1000 =
	 * 900000 ms; a value that parses to a negative number (default -1) leaves the content's
	 * leasing time unchanged.
	 */
	private void setCachingTime(final IoletSession session, final StandardContent content, DBIdent dbIdent) {
		ContentGroupController contentGroupController = ControllerFactory.getContentGroupController(dbIdent);
		ContentGroup group = contentGroupController.readContentGroup(session, content.getContentGroup().getPath());

		// The group is read through the path of the content's own group, so the content must
		// already carry a group.
		if (group != null && group.getLeasingTime() > -1) {
			content.setLeasingTime(group.getLeasingTime());
		} else {
			Project project = ProjectPropertyUtils.getProject(dbIdent.getProjectId());
			if (project != null) {
				String value = project.getParameterHandler().getParameter("default.leasing_time");
				int cachingTime = BasicStringTool.toInt(value, -1);
				if (cachingTime >= 0) {
					// value in minutes, but leasingtime in ms
					content.setLeasingTime(cachingTime * 60 * 1000);
				}
			}
		}
	}

	public StandardContent createContent(final IoletSession session, final String projectId, final NewContentSpec spec) {
		return createContent(session, DBIdent.getProject(projectId), spec);
	}

	public void update(final String prjID,
	                   final ProcessInfo processInfo,
	                   final IoletSession session,
	                   final String srcPath,
	                   final StandardContent content,
	                   final boolean archive) {
		// Picks the action comment key from the final status before the update, just as
		// updateContent does.
		if (content.getFinalStatus()) {
			BAO.StandardContent().addActionComment(content, "#vcManChangeRelease#");
		} else {
			BAO.StandardContent().addActionComment(content, "#vcManChange#");
		}
		final ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(prjID));
		contentController.updateContent(session, processInfo, srcPath, content, archive);
	}

	public void moveContent(final String prjID,
	                        final IoletSession session,
	                        final String srcPath,
	                        final String destPath,
	                        final String desc) {
		final ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(prjID));
		contentController.moveContent(session, srcPath, destPath, desc);
	}

	public void copyContent(final String prjID,
	                        final IoletSession session,
	                        final String srcPath,
	                        final String destPath,
	                        final String desc) {
		final ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(prjID));
		contentController.copyContent(session, srcPath, destPath, desc);
	}

	public void copyContent(final String prjID,
	                        final IoletSession session,
	                        final String srcPath,
	                        final StandardContent newAttributes,
	                        final boolean archive) {
		final ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(prjID));
		// Copies with a null progress object, so nothing is reported.
		contentController.copyContent(session, srcPath, newAttributes, archive, null);
	}

	public StandardContent getEditContent(final IoletSession session, final String prjID, final String path) {
		DBIdent dbIdent = DBIdent.getProject(prjID);
		ContentController contentController = ControllerFactory.getContentController(dbIdent);
		// Reads for this session with draft priority; a missing content raises
		// NoSuchObjectException before any lock or session change.
		StandardContent content = contentController.readContent(session, path, ContentStatus.DRAFTPRIORITY);
		if (content == null) {
			throw new NoSuchObjectException(null);
		}

		// The object handed out for editing is marked as a draft whatever status it was read with.
		content.setFinalStatus(false);

		EditContentURN contentUrn = new EditContentURN(content);
		// The URN goes into the session before the lock is requested; unlockContent later removes
		// it only when it matches the content being unlocked.
		session.setAttribute("contentUrn", contentUrn);

		lockService.lock(contentUrn, LockType.WRITE);

		return content;
	}

	/**
	 * Subclasses receive one of these params shapes: a list view [cdlv]; a tree [cgtv] or [cgtv,
	 * Boolean openAll]; the first selected node; or the parent of a deleted view.
	 */
	protected abstract void transactionalOp(DBIdent dbIdent, int op, Object[] params);

	/**
	 * Lock key for editing one content, identified by project and full path, so two edits of the
	 * same path in one project map to the same lock id.
	 */
	public static class EditContentURN extends URN implements LockURN, Serializable {
		private static final long serialVersionUID = 1L;
		public static final String TYPE = "edit-content";

		private String identity;
		private String fullpath;

		public EditContentURN(StandardContent content) {
			// The id is "projectId:fullPath"; for example, project "p1" and path "/a/b" give
			// "p1:/a/b".
			super("reddot", TYPE, createId(content.getDbIdent().getProjectId(), BAO.StandardContent().getFullPath(content)));
			identity = BAO.StandardContent().getIdentity(content);
			fullpath = BAO.StandardContent().getFullPath(content);
		}

		protected static String createId(String projectId, String contentPath) {
			StringBuilder sb = new StringBuilder();
			sb.append(projectId).append(":");
			sb.append(contentPath);

			return sb.toString();
		}

		/**
		 * The URN serves as its own lock key.
		 */
		public LockURN getLockURN() {
			return this;
		}

		public String getIdentity() {
			return identity;
		}

		public String getFullpath() {
			return fullpath;
		}
	}

	/**
	 * Recurses into each child before clearing that child's open flag, so the whole subtree below
	 * cgtv closes while cgtv keeps its own flag.
	 */
	private void closeAllDeep(final ContentGroupTreeViewImpl cgtv) {
		Iterator i = cgtv.childIterator();
		while (i.hasNext()) {
			ContentGroupTreeViewImpl child = (ContentGroupTreeViewImpl) i.next();
			closeAllDeep(child);
			child.open = false;
		}
	}

	/**
	 * Walks the path one token at a time from cgtvi and opens each group along the way, creating
	 * tree nodes that are missing. Example from the root (path ""): "a/b" builds "/a", then
	 * "/a/b".
	 */
	private void preapreOpenPath(final ContentGroupTreeViewImpl cgtvi, final String path) {
		cgtvi.open = true;

		ContentGroupTreeViewImpl parent = cgtvi;
		StringBuilder sb = new StringBuilder();
		// The root has an empty path and adds no prefix; any other node starts the built path from
		// its own full path.
		if (cgtvi.getPath().length() != 0) {
			sb.append(cgtvi.getPath());
		}

		// StringTokenizer skips empty tokens, so leading, trailing or doubled separators add no
		// levels.
		StringTokenizer st = new StringTokenizer(path, ContentDirectoryConstants.PATH_SEPARATOR_STRG);

		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			// Node paths are always joined with '/', even though the input is split on
			// PATH_SEPARATOR_STRG.
			sb.append('/').append(name);
			ContentGroupTreeViewImpl childGroup =
					(ContentGroupTreeViewImpl) parent.childGroupsMap.get(name);

			// An existing child is reused and only opened, so repeated calls do not duplicate
			// nodes.
			if (childGroup == null) {
				childGroup = new ContentGroupTreeViewImpl(cgtvi.getDBIdent(), sb.toString());
				parent.childGroupsMap.put(name, childGroup);
			}
			childGroup.open = true;

			parent = childGroup;
		}
	}

	/**
	 * Sets position and offset together; a null flag leaves that flag as it was. Every call ends
	 * in a refresh, so the callers do not refresh again.
	 */
	private void setPosition(final ContentDirectoryListViewImpl cdlvi,
	                         final int newPosition,
	                         final ContentDirectoryNodeImpl newOffset,
	                         final Boolean moreUp,
	                         final Boolean moreDown) {
		cdlvi.position = newPosition;
		cdlvi.offset = newOffset;

		if (moreUp != null) {
			cdlvi.moreUp = moreUp;
		}

		if (moreDown != null) {
			cdlvi.moreDown = moreDown;
		}

		transactionalOp(cdlvi.getDBIdent(), OP_REFRESH, new Object[] { cdlvi });
	}

	/**
	 * Applies one op to each node in order. Progress is wrapped in ContentOpProcessInfo so that
	 * its content and group counts can be read after each node. A resource bundle exists only when
	 * the requestor is a Session, and progress messages depend on it.
	 */
	private void multiObjectOp(ProcessInfo processInfo,
	                           final Requestor requestor,
	                           DBIdent dbIdent,
	                           final List nodes,
	                           int op,
	                           final Object[] params) {
		Object progress = processInfo;
		ContentController contentController = ControllerFactory.getContentController(dbIdent);
		ContentGroupController contentGroupController = ControllerFactory.getContentGroupController(dbIdent);

		ContentOpProcessInfo contentOpProcessInfo = null;
		CisResourceBundle rsrc = null;
		// Without a ProcessInfo, progress stays null, so neither counts nor report entries are
		// produced.
		if (progress != null) {
			if (requestor instanceof Session) {
				rsrc = ((Session) requestor).getResourceBundle();
			}
			contentOpProcessInfo = new ContentOpProcessInfo((ProcessInfo) progress);
			progress = contentOpProcessInfo;
		}

		// Every node must be a ContentDirectoryNodeImpl; the list is raw and its elements are cast
		// by the iterator.
		Iterator<ContentDirectoryNodeImpl> childIter = nodes.iterator();
		while (childIter.hasNext()) {
			String progressMessage = null;
			String action = null;
			ContentDirectoryNodeImpl node = childIter.next();

			try {
				// node type 1 is a content, otherwise a content group
				if (node.getNodeType() == 1) {
					switch (op) {
						case OP_DELETE: {
							contentController.deleteContent(requestor, node.getPath(), (ProcessInfo) progress);
							break;
						}
						case OP_MOVE: {
							ContentDirectoryPathSeparator srcPath = new ContentDirectoryPathSeparator(node.getPath());
							// The destination is params[0], read as a group path string, joined
							// with the source name.
							final String destPath = ContentDirectoryPathSeparator.getFullPath((String) params[0], srcPath.getName());

							if (rsrc != null) {
								progressMessage = rsrc.get("progressProcMoveCnt") + " " + node.getPath() + " -> " + destPath;
								action = "Move";
							}
							contentController.moveContent(requestor, srcPath.getFullPath(), destPath, null, (ProcessInfo) progress);
							break;
						}
						case OP_COPY: {
							final StandardContent newAttributes = (StandardContent) params[1];
							final Boolean archive = (Boolean) params[2];

							// The shared newAttributes object is renamed per node, so its group
							// decides the target. Example: node "/a/x" copied with group "/a"
							// gives "/a/x", which equals the source, so the copy becomes
							// "copyOf_x".
							newAttributes.setName(node.getName());
							String oldPath = BAO.StandardContent().getFullPath(newAttributes);
							if (oldPath.equals(node.getPath())) {
								newAttributes.setName("copyOf_" + node.getName());
							}

							if (rsrc != null) {
								progressMessage = rsrc.get("progressProcCopyCnt") + " " + node.getPath() + " -> " + BAO.StandardContent().getFullPath(newAttributes);
								action = "Copy";
							}

							contentController.copyContent(requestor, node.getPath(), newAttributes, archive.booleanValue(), (ProcessInfo) progress);
							break;
						}
						case OP_RELEASE: {
							ContentView contentView = (ContentView) node;
							// Content whose status is 2 is skipped, and no release call is made
							// for it.
							if (contentView.getContentStatus() != 2) {
								contentController.releaseContent(requestor, node.getPath(), (ProcessInfo) progress);
							}
							break;
						}
						case OP_UPDATE: {
							final StandardContent newAttributes = (StandardContent) params[1];
							final Boolean archive = (Boolean) params[2];
							// The content keeps its own name while taking the other attributes,
							// such as the target group, from the shared object.
							newAttributes.setName(node.getName());

							if (rsrc != null) {
								progressMessage = rsrc.get("progressProcMoveCnt") + " " + node.getPath() + " -> " + BAO.StandardContent().getFullPath(newAttributes);
								action = "Move";
							}
							contentController.updateContent(requestor, ((ProcessInfo) progress), node.getPath(), newAttributes, archive.booleanValue());
							break;
						}

					}
				} else {
					switch (op) {
						case OP_DELETE: {
							contentGroupController.deleteContentGroup(((ProcessInfo) progress), requestor, node.getPath());
							break;
						}
						case OP_COPY: {
							ContentDirectoryPathSeparator srcPath = new ContentDirectoryPathSeparator(node.getPath());
							final ContentGroup newGroupAttributes = (ContentGroup) params[0];
							final StandardContent newContentAttributes = (StandardContent) params[1];
							final Boolean archive = (Boolean) params[2];
							final Boolean subObjects = (Boolean) params[3];
							// The copy keeps the source group's name unless that puts it at the
							// same path, in which case "copyOf_" is prefixed.
							newGroupAttributes.setName(srcPath.getName());

							String oldPath = srcPath.getFullPath();
							String newPath = newGroupAttributes.getPath();

							if (oldPath.equals(newPath)) {
								newGroupAttributes.setName("copyOf_" + newGroupAttributes.getName());
							}

							// The content attributes get a replicated copy of their group for the
							// call, and the finally block restores the original even when the copy
							// fails, so the next node starts from the same shared state.
							ContentGroup saveGroup = newContentAttributes.getContentGroup();
							try {
								ContentGroup newGroup = DBReplicationVisitor.defaultReplicate(saveGroup);
								newContentAttributes.setContentGroup(newGroup);

								contentGroupController.copyContentGroup(((ProcessInfo) progress), requestor, srcPath.getFullPath(), newGroupAttributes,
										newContentAttributes, subObjects.booleanValue(), archive.booleanValue());
							} finally {
								newContentAttributes.setContentGroup(saveGroup);
							}
							break;
						}
						case OP_RELEASE: {
							contentGroupController.releaseContentGroup(((ProcessInfo) progress), requestor, node.getPath(), true);
							break;
						}
						case OP_UPDATE: {
							final ContentGroup newGroupAttributes = (ContentGroup) params[0];
							final StandardContent newContentAttributes = (StandardContent) params[1];
							newGroupAttributes.setName(node.getName());

							// Same swap-and-restore of the content attributes' group as in the
							// group copy branch.
							ContentGroup saveGroup = newContentAttributes.getContentGroup();
							try {
								ContentGroup newGroup = DBReplicationVisitor.defaultReplicate(saveGroup);
								newContentAttributes.setContentGroup(newGroup);

								final Boolean archive = (Boolean) params[2];
								final Boolean subObjects = (Boolean) params[3];
								contentGroupController.moveContentGroup(((ProcessInfo) progress), requestor, node.getPath(), newGroupAttributes,
										newContentAttributes, subObjects.booleanValue(), archive.booleanValue());
							} finally {
								newContentAttributes.setContentGroup(saveGroup);
							}
							break;
						}
					}
				}
				// Only the move, copy and update branches for content set a message, so progress
				// text is refreshed only for those nodes.
				if (progress != null && progressMessage != null) {
					// The key is built from the action, for example "progressProcMoveCntGrp", and
					// its placeholders are filled with the running counts.
					StringTool detail = new StringTool(rsrc.get("progressProc" + action + "CntGrp"));
					detail.replace("{contents}", Integer.toString(contentOpProcessInfo.getContentCount()));
					detail.replace("{groups}", Integer.toString(contentOpProcessInfo.getContentGroupCount()));
					((ProcessInfo) progress).setProgressDetail(detail.toString());

					String status = BasicStringTool.replace(rsrc.get("progressProblemCntGrp"), "{countProblems}", Integer.toString(((ProcessInfo) progress).getErrors()));
					((ProcessInfo) progress).setProgressStatusLine(status);
				}

			} catch (Exception ex) {
				// The exception is logged and not rethrown, so one failing node does not stop the
				// remaining ones.
				logLogger.info("", ex, new Object[0]);
				if (rsrc != null) {
					// A report entry and an extra error are recorded only when bundle, progress
					// and message all exist; other failures are only logged.
					if (progress != null && progressMessage != null) {
						String errorMessage = messageFromException(rsrc, ex);
						((ProcessInfo) progress).addToReport("ERR " + progressMessage + " - " + errorMessage);
						((ProcessInfo) progress).setErrors(((ProcessInfo) progress).getErrors() + 1);
					}
				}
			}
		}
	}

	/**
	 * Maps three known exception types to localized texts; any other exception gives an empty
	 * string.
	 */
	private String messageFromException(final CisResourceBundle rsrc,
	                                     final Throwable ex) {
		String message = "";
		if (ex instanceof LockNotGrantedException) {
			StringTool lockMsg = new StringTool(rsrc.get("cntGrpIsLocked"));
			lockMsg.replace("{path}", ((LockNotGrantedException) ex).getMessage()); // the path is carried as the exception message
			message = lockMsg.toString();
		} else if (ex instanceof NoSuchObjectException) {
			message = rsrc.get("cntGrpNoSuchObject");
		} else if (ex instanceof NonUniqueException) {
			message = rsrc.get("cntGrpNonUnique");
		}

		return message;
	}
}
