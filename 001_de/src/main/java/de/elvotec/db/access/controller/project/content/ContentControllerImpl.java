/*
 * Reads, stores, deletes, releases, copies, moves and lists the contents of the database named by
 * dbIdent. Each operation opens its own transaction handler and commits it on cleanup. Every write
 * goes through two private steps: store, which replaces a conflicting version, resolves the group,
 * persists, runs the change trigger and links the counterpart version, and deleteVersion, which
 * unlinks the counterpart, runs the delete trigger and deletes. Both call afterChange after their
 * transaction is closed. The higher operations combine these steps: release replicates the draft,
 * deletes it and stores the copy as final, and move is a copy followed by a delete.
 */
package de.elvotec.db.access.controller.project.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.db.access.controller.version.VersionControllerImpl;
import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.NonUniqueException;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.PageImpl;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.db.access.manager.project.content.group.ContentGroupManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.utils.ContentManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.ContentChangeInfo;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.urn.api.URNService;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.content.ContentQueryImpl;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

/**
 * The content controller of one project database, working with the content managers. After a
 * change the search engine extension (if plugged in) is told; with versions on, a version of the
 * stored content is kept in the archive database.
 */
public class ContentControllerImpl implements ContentController {
	/**
	 * Both services are static and volatile, so a value set through the setters is seen by every
	 * instance and thread; this class only holds and returns them.
	 */
	private static volatile LockService lockService;
	private static volatile URNService urnService;

	private final DBIdent dbIdent;
	/**
	 * Read only by afterChange, where it decides whether storing a final content also creates an
	 * archive version.
	 */
	private final boolean withVersions;

	public ContentControllerImpl(DBIdent dbIdent, boolean withVersions) {
		this.dbIdent = dbIdent;
		this.withVersions = withVersions;
	}

	public static void setLockService(LockService service) {
		lockService = service;
	}

	public static LockService getLockService() {
		return lockService;
	}

	public static void setUrnService(URNService service) {
		urnService = service;
	}

	public static URNService getUrnService() {
		return urnService;
	}

	public DBIdent getDbIdent() {
		return dbIdent;
	}

	/**
	 * The manager is looked up from ManagerFactory on each call, not cached.
	 */
	private ContentManager contents() {
		return ManagerFactory.getContentManager(dbIdent);
	}

	private ContentGroupManager groups() {
		return ManagerFactory.getContentGroupManager(dbIdent);
	}

	/**
	 * Returns everything before the last slash, or "" when the path is null, has no slash, or its
	 * only slash is at index 0; "docs/en/intro" gives "docs/en", while "/intro" and "intro" both
	 * give "".
	 */
	private static String groupPathOf(String fullPath) {
		int slash = fullPath == null ? -1 : fullPath.lastIndexOf('/');
		return slash <= 0 ? "" : fullPath.substring(0, slash);
	}

	/**
	 * Returns the part after the last slash, the whole path when there is none (slash is -1, so
	 * substring(0)), and null for null; "docs/en/intro" gives "intro".
	 */
	private static String nameOf(String fullPath) {
		int slash = fullPath == null ? -1 : fullPath.lastIndexOf('/');
		return fullPath == null ? null : fullPath.substring(slash + 1);
	}

	/**
	 * Only a Session supplies a login; any other requestor leaves the creator login null.
	 */
	private String login(Requestor requestor) {
		return requestor instanceof Session ? ((Session) requestor).getLogin() : null;
	}

	/**
	 * Read from the static holder on each call, so it is null while no extension is set, which
	 * afterChange checks.
	 */
	private ContentControllerManagerExtension seExtension() {
		return ContentControllerManagerSETriggerCallback.getExtension();
	}

	// ---- reading ----

	public StandardContent readContent(Requestor requestor, String fullPath, ContentStatus status) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			return contents().readContent(dbIdent, tha, fullPath, status, null);
		}
	}

	public boolean contentExists(Requestor requestor, String fullPath, ContentStatus status) {
		// Reads the whole content only to test it for null.
		return readContent(requestor, fullPath, status) != null;
	}

	// ---- creating ----

	public StandardContent createContent(Requestor requestor, int contentType) {
		// The content has no name, group or description and is not stored; the type is narrowed to
		// short, so values outside the short range wrap.
		return BAO.StandardContent().newStandardContent((short) contentType, null, null, login(requestor));
	}

	public StandardContent createContent(Requestor requestor, String fullPath, int contentType) {
		return createContent(requestor, fullPath, contentType, null);
	}

	public StandardContent createContent(Requestor requestor, String fullPath, int contentType, String description) {
		// For "docs/en/intro" the name is "intro" and an in-memory group hierarchy "docs/en" is
		// attached; store later swaps it for the stored group.
		StandardContent content = BAO.StandardContent().newStandardContent((short) contentType, nameOf(fullPath), description, login(requestor));
		String groupPath = groupPathOf(fullPath);
		if (groupPath.length() > 0) {
			content.setContentGroup(BAO.ContentGroup().newContentGroupHierarchy(groupPath));
		}
		return content;
	}

	// ---- storing ----

	public void insertContent(Requestor requestor, StandardContent content, boolean overwrite, boolean createGroups) {
		// store runs before the event, so the create event carries the persisted result, and no
		// event fires when store throws.
		fireEvent(requestor, "de.elvotec.idea.bb.event.OnContentCreateEvent", store(requestor, content, overwrite, createGroups));
	}

	public void insertContent(Requestor requestor, StandardContent content, String fullPath, boolean createGroups, boolean exclusive) {
		content.setName(nameOf(fullPath));
		String groupPath = groupPathOf(fullPath);
		// exclusive is passed on inverted as overwrite; a top-level path sets the group to null,
		// dropping any group the content had.
		content.setContentGroup(groupPath.length() == 0 ? null : BAO.ContentGroup().newContentGroupHierarchy(groupPath));
		fireEvent(requestor, "de.elvotec.idea.bb.event.OnContentCreateEvent", store(requestor, content, !exclusive, createGroups));
	}

	/**
	 * Unlike the other insert methods, no create event fires and blockTriggers reaches the change
	 * trigger. With a callback, a RuntimeException from store goes to callback.afterOperation
	 * instead of being thrown, and the callback gets null on success; without one, the exception
	 * propagates.
	 */
	public void insertContent(Requestor requestor, StandardContent content, boolean overwrite, boolean createGroups, boolean blockTriggers,
	                          boolean withVersion, ManagerCallback callback) {
		Throwable failure = null;
		try {
			store(requestor, content, overwrite, createGroups, blockTriggers);
		} catch (RuntimeException ex) {
			if (callback == null) {
				throw ex;
			}
			failure = ex;
		}
		if (callback != null) {
			callback.afterOperation(failure);
		}
	}

	/**
	 * Stores the content version, linked to its stored group and to the other version.
	 */
	private StandardContent store(Requestor requestor, StandardContent content, boolean overwrite, boolean createGroups) {
		return store(requestor, content, overwrite, createGroups, false);
	}

	/**
	 * As above; the content change trigger writes the target index rows of the stored content (mode
	 * update without search engine: afterChange queues the search task), unless it is blocked.
	 */
	private StandardContent store(Requestor requestor, StandardContent content, boolean overwrite, boolean createGroups, boolean blockTriggers) {
		StandardContent result;
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			String fullPath = BAO.StandardContent().getFullPath(content);
			boolean isFinal = content.getFinalStatus();
			// Only the version with the content's own status is checked; a stored object that
			// dbEquals the content is the one being updated and is left alone.
			StandardContent stored = contents().readContent(dbIdent, tha, fullPath, isFinal ? ContentStatus.FINALONLY : ContentStatus.DRAFTONLY, null);
			if (stored != null && !stored.dbEquals(content)) {
				// A different stored object at the same path is a conflict: without overwrite it
				// raises NonUniqueException, with overwrite it is deleted in this transaction
				// before the new one is persisted.
				if (!overwrite) {
					throw new NonUniqueException(new ContentIdentity(dbIdent, fullPath, isFinal ? ContentStatus.FINALONLY : ContentStatus.DRAFTONLY));
				}
				database.delete(tha, stored, 0);
			}
			String groupPath = groupPathOf(fullPath);
			if (groupPath.length() > 0) {
				// With createGroups the whole group path is forced into existence; otherwise a
				// missing group raises NoSuchObjectException, and the content's in-memory group is
				// replaced by the stored one.
				ContentGroup group = createGroups ? groups().forceContentGroup(dbIdent, tha, groupPath, null) : groups().readContentGroup(dbIdent, tha, groupPath);
				if (group == null) {
					throw new de.elvotec.db.access.manager.NoSuchObjectException(new de.elvotec.db.access.manager.project.content.group.ContentGroupIdentity(dbIdent, groupPath));
				}
				content.setContentGroup(group);
			}
			// The counterpart (the draft for a final content and the other way round) is read
			// before persisting so it can be linked to the result.
			StandardContent other = contents().readContent(dbIdent, tha, fullPath, isFinal ? ContentStatus.DRAFTONLY : ContentStatus.FINALONLY, null);
			content.setLastUpdateTime(System.currentTimeMillis());
			// Runs before makePersistent so the blobs filled here are written with the content.
			keepTextInBlob(content);
			result = (StandardContent) database.makePersistent(tha, content, 0);
			// Mode 2 (update) is used for new and existing contents alike.
			changeTrigger(requestor, tha, result, 2, blockTriggers);
			if (other != null) {
				contents().addContent(other, result);
			} else {
				// Without a stored counterpart, any link the content still carries is cleared.
				result.setOtherContent(null);
			}
			// Only reached when nothing above threw; the commit happens when the handler closes at
			// the end of the try.
			tha.commitOnCleanup();
		}
		// Runs after the handler is closed and only when the store succeeded.
		afterChange(requestor, result, false);
		return result;
	}

	/**
	 * The text data of the content (other than XML data, which do it themselves) keep their text in
	 * their blob, where the readers of stored contents find it (e.g. ContentUtilities.checkContentData).
	 */
	private static void keepTextInBlob(StandardContent content) {
		for (Iterator<ContentData> it = BAO.StandardContent().dataIterator(content); it.hasNext();) {
			ContentData data = it.next();
			// XML data and data with null text are skipped; every other text item gets its text
			// copied into its blob.
			if (data instanceof TextData && !(data instanceof XmlContentData) && ((TextData) data).getText() != null) {
				TextData text = (TextData) data;
				// A missing blob or encoding gets a default here, and the UTF-8 default stays set
				// on the data item.
				if (text.getBlob() == null) {
					text.setBlob(BAO.BLOB().newBLOB());
				}
				if (text.getEncoding() == null) {
					text.setEncoding("UTF-8");
				}
				try {
					BAO.BLOB().setData(text.getBlob(), text.getText(), text.getEncoding());
				} catch (UnsupportedEncodingException ex) {
					// This can only come from an encoding already set on the data; it is rethrown
					// unchecked, so store fails before its commit.
					throw new IllegalArgumentException(ex);
				}
			}
		}
	}

	/** runs the content change trigger of the mode (1 insert, 2 update, 4 delete) without its search engine task */
	private void changeTrigger(Requestor requestor, TransactionHandler tha, StandardContent content, int mode, boolean blockTriggers) {
		// The mode gets bit 8 added, so update 2 becomes 10 and delete 4 becomes 12; a requestor
		// that is not an IoletSession passes a null session.
		DSHelperProvider.get(ContentManagerHelper.class).contentChangeTrigger(requestor instanceof IoletSession ? (IoletSession) requestor : null,
				dbIdent, tha, content, mode | 8, blockTriggers, false);
	}

	private void afterChange(Requestor requestor, StandardContent content, boolean deleted) {
		ContentControllerManagerExtension extension = seExtension();
		// Only final contents of a project database reach the search engine extension, so drafts
		// are never sent there.
		if (extension != null && content != null && dbIdent.isProjectDb() && content.getFinalStatus()) {
			if (deleted) {
				extension.deleteSE(dbIdent.getProjectId(), content);
			} else {
				extension.updateSE(dbIdent.getProjectId(), content);
			}
		}
		// A version is archived only for a stored final content when withVersions is set, never on
		// delete, with the content's own version comment.
		if (withVersions && !deleted && content != null && content.getFinalStatus()) {
			new VersionControllerImpl(dbIdent).createVersion(requestor instanceof Session ? (Session) requestor : null, content, content.getVersionComment());
		}
	}

	public void updateContent(Requestor requestor, StandardContent content) {
		// The update event compares against the stored version before store runs, so it fires even
		// if the store then fails.
		fireOnContentUpdateEvent(requestor, content, BAO.StandardContent().getFullPath(content));
		store(requestor, content, true, true);
	}

	public void updateContent(Requestor requestor, StandardContent content, boolean noAttributes, ManagerCallback callback) {
		fireOnContentUpdateEvent(requestor, content, BAO.StandardContent().getFullPath(content));
		// Goes through the callback variant of insertContent, so failures reach the callback;
		// overwrite and group creation are on and triggers are not blocked.
		insertContent(requestor, content, true, true, false, true, callback);
	}

	public void updateContent(Requestor requestor, ProcessInfo processInfo, String srcPath, StandardContent content, boolean archive) {
		String newPath = BAO.StandardContent().getFullPath(content);
		// With a srcPath, the event compares against the version stored at the old path.
		fireOnContentUpdateEvent(requestor, content, srcPath != null ? srcPath : newPath);
		if (srcPath != null && !srcPath.equals(newPath)) {
			// On a path change, the old version of the same status is read first, the content is
			// stored at the new path, and the old object is deleted only if it is a different
			// database object; if the content itself was read from srcPath it is simply persisted
			// at its new path. The other status at srcPath stays.
			StandardContent old = readContent(requestor, srcPath, content.getFinalStatus() ? ContentStatus.FINALONLY : ContentStatus.DRAFTONLY);
			store(requestor, content, true, true);
			if (old != null && !old.dbEquals(content)) {
				deleteVersion(requestor, old);
			}
		} else {
			store(requestor, content, true, true);
		}
	}

	/**
	 * Fires the update event of the content when its data differ from the stored version at the
	 * path (the final one for a final content, else the draft; the other one if missing).
	 */
	private void fireOnContentUpdateEvent(Requestor requestor, StandardContent content, String storedPath) {
		boolean isFinal = content.getFinalStatus();
		StandardContent stored = readContent(requestor, storedPath, isFinal ? ContentStatus.FINALPRIORITY : ContentStatus.DRAFTPRIORITY);
		DSHelperProvider.get(ContentManagerHelper.class).fireOnContentUpdateEvent(requestor instanceof IoletSession ? (IoletSession) requestor : null,
				stored, content, isFinal);
	}

	/**
	 * Fires the event of the content (with its project for the events that look it up there).
	 */
	private void fireEvent(Requestor requestor, String eventName, StandardContent content) {
		EventContext eventCtx = content.getEventContext();
		// The project id is written into the content's own event context, which is passed to the
		// event.
		eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", dbIdent.getProjectId());
		FireEventUtils.fireEvent(requestor instanceof Session ? (Session) requestor : null, eventName, eventCtx);
	}

	// ---- deleting ----

	private void deleteVersion(Requestor requestor, StandardContent content) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			// The persistent instance is looked up again; if it no longer exists nothing is
			// deleted, yet afterChange still runs with the given content.
			StandardContent stored = (StandardContent) database.getDBObject(tha, content);
			if (stored != null) {
				StandardContent other = stored.getOtherContent();
				if (other != null) {
					// The counterpart's link is cleared so the surviving version no longer points
					// at the deleted one.
					other.setOtherContent(null);
				}
				// The delete trigger runs before the delete while the stored object still exists.
				changeTrigger(requestor, tha, stored, 4, false);
				database.delete(tha, stored, 0);
			}
			tha.commitOnCleanup();
		}
		afterChange(requestor, content, true);
	}

	public void deleteContent(Requestor requestor, String fullPath) {
		deleteContent(requestor, fullPath, (ProcessInfo) null);
	}

	public void deleteContent(Requestor requestor, String fullPath, ProcessInfo processInfo) {
		// The draft is deleted before the final version, each with its own event and transaction,
		// so a failure on the final leaves the draft already gone.
		for (ContentStatus status : new ContentStatus[] {ContentStatus.DRAFTONLY, ContentStatus.FINALONLY}) {
			StandardContent content = readContent(requestor, fullPath, status);
			if (content != null) {
				fireEvent(requestor, "de.elvotec.idea.bb.event.OnContentDeleteEvent", content);
				deleteVersion(requestor, content);
			}
		}
	}

	public void deleteContent(Requestor requestor, String fullPath, ContentStatus status) {
		StandardContent content = readContent(requestor, fullPath, status);
		if (content != null) {
			fireEvent(requestor, "de.elvotec.idea.bb.event.OnContentDeleteEvent", content);
			deleteVersion(requestor, content);
		}
	}

	// ---- releasing ----

	public void releaseContent(Requestor requestor, String fullPath) {
		releaseContent(requestor, fullPath, null);
	}

	public void releaseContent(Requestor requestor, String fullPath, ProcessInfo processInfo) {
		StandardContent draft = readContent(requestor, fullPath, ContentStatus.DRAFTONLY);
		// Without a draft there is nothing to release and no event fires.
		if (draft == null) {
			return;
		}
		// The draft is replicated, marked final and unlinked, then deleted before the copy is
		// stored with overwrite, which replaces any existing final version; as these are separate
		// transactions, a failing store leaves the draft deleted.
		StandardContent released = DBReplicationVisitor.defaultReplicate(draft);
		released.setFinalStatus(true);
		released.setOtherContent(null);
		deleteVersion(requestor, draft);
		fireEvent(requestor, "de.elvotec.idea.bb.event.eventclasses.OnContentReleaseEvent", store(requestor, released, true, true));
	}

	public ContentChangeInfo releaseContentParts(Requestor requestor, String contentId, ContentChangeInfo changeInfo) {
		// contentId is used as a full path; the whole draft is released whatever changeInfo says,
		// and changeInfo is returned unchanged.
		StandardContent draft = readContent(requestor, contentId, ContentStatus.DRAFTONLY);
		if (draft != null) {
			releaseContent(requestor, contentId);
		}
		return changeInfo;
	}

	public void releaseContentParts(Requestor requestor, ContentIdentity oid, ContentChangeInfo changeInfo, boolean useAttributeProxy) {
		releaseContentParts(requestor, oid.getFullPath(), changeInfo);
	}

	// ---- copying and moving ----

	public void copyContent(Requestor requestor, String srcPath, String destPath, String description) {
		// The final version is copied first, so the draft copy then finds it and is linked to it.
		// Copies get new GUIDs and are stored without overwrite, so a different content already at
		// destPath raises NonUniqueException, possibly after the final copy was stored.
		for (ContentStatus status : new ContentStatus[] {ContentStatus.FINALONLY, ContentStatus.DRAFTONLY}) {
			StandardContent source = readContent(requestor, srcPath, status);
			if (source != null) {
				DBReplicationVisitor visitor = new DBReplicationVisitor();
				visitor.setNewGuid(true);
				StandardContent copy = visitor.replicate(source);
				copy.setOtherContent(null);
				copy.setName(nameOf(destPath));
				String groupPath = groupPathOf(destPath);
				copy.setContentGroup(groupPath.length() == 0 ? null : BAO.ContentGroup().newContentGroupHierarchy(groupPath));
				// A null description keeps the source's.
				if (description != null) {
					copy.setDescription(description);
				}
				store(requestor, copy, false, true);
			}
		}
	}

	public void copyContent(Requestor requestor, String srcPath, StandardContent newAttributes, boolean archive, ProcessInfo processInfo) {
		// Only the full path and description of newAttributes are used.
		copyContent(requestor, srcPath, BAO.StandardContent().getFullPath(newAttributes), newAttributes.getDescription());
	}

	public void moveContent(Requestor requestor, String srcPath, String destPath, String description) {
		moveContent(requestor, srcPath, destPath, description, null);
	}

	public void moveContent(Requestor requestor, String srcPath, String destPath, String description, ProcessInfo processInfo) {
		// Without this check the delete step would remove the content at the path both share.
		if (srcPath.equals(destPath)) {
			return;
		}
		copyContent(requestor, srcPath, destPath, description);
		// The copy completes before the delete, so if copying throws the source stays.
		deleteContent(requestor, srcPath, processInfo);
	}

	// ---- listing ----

	public ContentPage listContents(Requestor requestor, final String groupPath, ContentStatus status, int pageSize) {
		// The status filter is only handed to the page; the versions are picked in memory below.
		Filter filter = ContentManager.getContentStatusFilter(status);
		Page<ContentIdentity> page;
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			// All contents are selected and filtered in memory by exact group path, so subgroups
			// are excluded and "" lists top-level contents; groupPath must not be null.
			final List<StandardContent> inGroup = ManagerHelper.select(dbIdent, tha, StandardContent.class, new ManagerHelper.Condition<StandardContent>() {
				public boolean matches(StandardContent content) {
					return groupPath.equals(groupPathOf(BAO.StandardContent().getFullPath(content)));
				}
			});
			PageImpl<ContentIdentity> result = new PageImpl<ContentIdentity>(dbIdent, filter, pageSize, -1, true);
			// The TreeMap orders entries by full path and keeps the first version found for each
			// path, so each path is listed once.
			java.util.Map<String, ContentIdentity> byPath = new java.util.TreeMap<String, ContentIdentity>();
			for (StandardContent content : inGroup) {
				StandardContent version = contents().selectVersion(content, status);
				if (version != null) {
					String path = BAO.StandardContent().getFullPath(version);
					if (!byPath.containsKey(path)) {
						byPath.put(path, ContentIdentity.newInstance(version));
					}
				}
			}
			java.util.List<ContentIdentity> all = new java.util.ArrayList<ContentIdentity>(byPath.values());
			// Only the first page is filled while the total stays the full count: 25 matches with
			// pageSize 10 give entries 0 to 9 and a total of 25; a pageSize of 0 or less gives
			// all.
			int end = pageSize > 0 ? Math.min(pageSize, all.size()) : all.size();
			result.setEntries(new java.util.ArrayList<ContentIdentity>(all.subList(0, end)), 0, all.size());
			page = result;
		}
		return new ContentPageImpl(dbIdent, requestor, page);
	}

	public ContentPage listContents(Requestor requestor, ContentQueryImpl query, int pageSize, boolean useCache, boolean checkConstraints) {
		Filter filter = null;
		// Status 1 keeps final contents and 2 drafts; any other value adds no status filter.
		if (query.getStatus() == 1) {
			filter = FilterImpl.eq(ContentManager.MEMBER_FINAL, Boolean.TRUE);
		} else if (query.getStatus() == 2) {
			filter = FilterImpl.eq(ContentManager.MEMBER_FINAL, Boolean.FALSE);
		}
		// The name is matched with stringLike only when it is non-empty.
		if (query.getName() != null && query.getName().length() > 0) {
			filter = FilterImpl.and(filter, FilterImpl.stringLike(ContentManager.MEMBER_NAME, query.getName()));
		}
		if (checkConstraints) {
			// The read check is evaluated on each candidate, not by the database query.
			filter = FilterImpl.and(filter, grantsRead(requestor));
		}
		Page<ContentIdentity> page = contents().list(dbIdent, null, filter, pageSize, null);
		return new ContentPageImpl(dbIdent, requestor, page);
	}

	/**
	 * @return the filter that holds for the contents whose constraints grant the requestor read
	 *         access (in the context of ConstraintsFilter)
	 */
	private static Filter grantsRead(final Requestor requestor) {
		return new FilterImpl() {
			private static final long serialVersionUID = 1L;

			public boolean evaluate(Object candidate, java.util.Map<de.elvotec.dbaccess.helper.query.filter.Variable, Object> variables,
					java.util.Map<de.elvotec.dbaccess.helper.query.filter.Parameter, Object> parameters, Continuation next) {
				StandardContent content = (StandardContent) candidate;
				// The context is built for this requestor and candidate; only candidates granted
				// read access pass on to the rest of the chain through next.
				return BAO.StandardContent().grantsRead(content, de.elvotec.db.access.manager.ConstraintsFilter.createContext(requestor, content))
						&& next.apply(variables);
			}

			public Object acceptVisitor(de.elvotec.dbaccess.helper.query.filter.FilterVisitor visitor, Object param) {
				return null;
			}

			public void collectParameters(List<de.elvotec.dbaccess.helper.query.filter.Parameter> result) {
			}
		};
	}

	public ContentPage pageDown(Requestor requestor, ContentPage page) {
		// The page must be a ContentPageImpl from this class; any other implementation raises
		// ClassCastException.
		ContentPageImpl current = (ContentPageImpl) page;
		return new ContentPageImpl(dbIdent, requestor, contents().pageDown(null, current.getPage(), null));
	}

	public ContentPage pageUp(Requestor requestor, ContentPage page) {
		ContentPageImpl current = (ContentPageImpl) page;
		return new ContentPageImpl(dbIdent, requestor, contents().pageUp(null, current.getPage(), null));
	}

	public ContentPage top(Requestor requestor, ContentPage page) {
		ContentPageImpl current = (ContentPageImpl) page;
		Page<ContentIdentity> result = current.getPage();
		// Pages up one manager call at a time until no page is left above, so the cost grows with
		// the distance to the top; bottom does the same downwards.
		while (result.moreUp()) {
			result = contents().pageUp(null, result, null);
		}
		return new ContentPageImpl(dbIdent, requestor, result);
	}

	public ContentPage bottom(Requestor requestor, ContentPage page) {
		ContentPageImpl current = (ContentPageImpl) page;
		Page<ContentIdentity> result = current.getPage();
		while (result.moreDown()) {
			result = contents().pageDown(null, result, null);
		}
		return new ContentPageImpl(dbIdent, requestor, result);
	}
}
