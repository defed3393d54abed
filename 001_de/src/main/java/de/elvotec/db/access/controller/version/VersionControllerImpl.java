/*
 * Keeps the versions of resources in the archive database derived from the given database.
 * createVersion reserves a change set id, asks the version strategy (the plugged-in extension or a
 * new ContentVersionStrategy) to build the version, attaches a new ChangeSet and stores it. Paging
 * reloads the full version list of a URN from VersionManager on every call and cuts one slice from
 * it into a new VersionPageImpl. Each delete or shrink runs in one archive transaction.
 */
package de.elvotec.db.access.controller.version;

import de.elvotec.db.access.manager.version.VersionFilter;
import de.elvotec.db.access.manager.version.VersionManager;
import de.elvotec.db.access.manager.version.VersionPage;
import de.elvotec.db.access.manager.version.VersionPageImpl;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.version.ChangeSet;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.liveserver.urn.api.URN;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the versions of resources in an archive database. A version belongs to a change set;
 * change set ids come from the sequence "changeset" of the archive database.
 */
public class VersionControllerImpl implements VersionController {
	private static volatile ContentVersionExtension extension;

	private static final Object CHANGE_SET_LOCK = new Object();

	private final DBIdent archive;

	public VersionControllerImpl(DBIdent dbIdent) {
		// A null database falls back to the archive of the master database.
		this.archive = DBIdent.getArchive(dbIdent == null ? DBIdent.RDEMASTER : dbIdent);
	}

	public static void setExtension(ContentVersionExtension newExtension) {
		extension = newExtension;
	}

	public static ContentVersionExtension getExtension() {
		return extension;
	}

	public DBIdent getArchive() {
		return archive;
	}

	private VersionStrategy getStrategy() {
		ContentVersionExtension current = extension;
		// Without an extension, a new default strategy is created on each call.
		return current == null ? new ContentVersionStrategy() : current.getVersionStrategy();
	}

	public Version createVersion(Session session, Object resource, String comment) {
		// The id is reserved before the strategy runs, so if the strategy returns null the id is
		// used up and nothing is stored.
		int changeSetId = reserveChangeSets(1);
		Version version = getStrategy().createVersion(this, resource, changeSetId);
		if (version != null) {
			ChangeSet changeSet = BAO.ChangeSet().newChangeSet();
			changeSet.setId(changeSetId);
			changeSet.setComment(comment);
			changeSet.setCreationDate(System.currentTimeMillis());
			changeSet.setCreator(session == null ? null : session.getLogin());
			version.setChangeSet(changeSet);
			// The version number is the change set id, so numbers come from a sequence shared by
			// all resources and need not be consecutive for one resource.
			version.setVersionNumber(changeSetId);
			store(version);
		}
		return version;
	}

	private void store(Version version) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(archive)) {
			tha.beginIfFirst();
			ManagerHelper.getDatabase(archive, tha).makePersistent(tha, version, 0);
			tha.commitOnCleanup();
		}
	}

	private List<Version> versions(TransactionHandler tha, String urn) {
		return VersionManager.selectVersions(archive, tha, urn);
	}

	private List<Version> versions(String urn) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(archive)) {
			tha.beginIfFirst();
			return versions(tha, urn);
		}
	}

	public VersionPage createVersionPage(URN urn, int entriesPerPage) {
		VersionFilter filter = new VersionFilter();
		filter.setUrn(urn.toString());
		VersionPageImpl page = new VersionPageImpl(archive, filter, entriesPerPage, true, false, null);
		fill(page, 0);
		return page;
	}

	private VersionPageImpl fill(VersionPageImpl page, int first) {
		List<Version> all = versions(page.getFilter().getUrn());
		// Descending pages reverse the whole list before slicing.
		if (!page.isAscending()) {
			java.util.Collections.reverse(all);
		}
		// An entriesPerPage of zero or less puts all versions on one page.
		int size = page.getEntriesPerPage() <= 0 ? all.size() : page.getEntriesPerPage();
		// first is clamped to the list. With 7 versions, size 3 and first 6, the slice is [6,7),
		// one version; with first 9 it is [7,7), which is empty.
		int start = Math.max(0, Math.min(first, all.size()));
		int end = Math.min(all.size(), start + size);
		page.setVersions(new ArrayList<Version>(all.subList(start, end)), start, all.size());
		return page;
	}

	private static VersionPageImpl copy(VersionPageImpl page) {
		// The new page keeps every setting of the old one, and fill then replaces its versions.
		return new VersionPageImpl(page.getDbIdent(), page.getFilter(), page.getEntriesPerPage(), page.isAscending(), page.isBackwards(), page.getOffset());
	}

	public VersionPage nextPage(VersionPage page) {
		VersionPageImpl current = (VersionPageImpl) page;
		// An empty page at position 0 is filled again from the start, because versions may have
		// been added since it was built; if the list is still empty the result is null.
		if (current.getTotal() == 0 && current.getVersions().isEmpty() && current.getFirst() == 0) {
			VersionPageImpl result = fill(copy(current), 0);
			return result.getVersions().isEmpty() ? null : result;
		}
		if (!current.hasNext()) {
			return null;
		}
		// The next page starts right after the entries the current page actually holds.
		return fill(copy(current), current.getFirst() + current.getVersions().size());
	}

	public VersionPage previousPage(VersionPage page) {
		VersionPageImpl current = (VersionPageImpl) page;
		if (!current.hasPrevious()) {
			return null;
		}
		// Stepping back by at least 1: with first 3 and size 3 the previous page starts at 0, and
		// negative starts are clamped to 0.
		int size = Math.max(1, current.getEntriesPerPage());
		return fill(copy(current), Math.max(0, current.getFirst() - size));
	}

	public VersionPage lastPage(VersionPage page) {
		VersionPageImpl current = (VersionPageImpl) page;
		int total = versions(current.getFilter().getUrn()).size();
		int size = Math.max(1, current.getEntriesPerPage());
		// This is the start of the last full-size block. With 7 versions and size 3 it is (6/3)*3
		// = 6, and with 6 versions it is 3; with none it is 0, which gives an empty page and so
		// null.
		int first = total == 0 ? 0 : ((total - 1) / size) * size;
		VersionPageImpl result = fill(copy(current), first);
		return result.getVersions().isEmpty() ? null : result;
	}

	public Version readVersionInfo(Session session, URN urn, int versionNumber) {
		// This is a linear scan of every version of the URN, reading the list again on each call.
		for (Version version : versions(urn.toString())) {
			if (version.getVersionNumber() == versionNumber) {
				return version;
			}
		}
		return null;
	}

	public Object readVersion(Session session, URN urn, int versionNumber) {
		Version version = readVersionInfo(session, urn, versionNumber);
		return version == null ? null : getStrategy().recreateResource(this, version);
	}

	public int getChangeSetCount(Session session, URN urn) {
		return versions(urn.toString()).size();
	}

	public void deleteVersion(Session session, URN urn, int versionNumber) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(archive)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(archive, tha);
			// Every version carrying the number is deleted, not only the first one found.
			for (Version version : versions(tha, urn.toString())) {
				if (version.getVersionNumber() == versionNumber) {
					database.delete(tha, version, 0);
				}
			}
			tha.commitOnCleanup();
		}
	}

	public void deleteVersions(Session session, URN urn) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(archive)) {
			tha.beginIfFirst();
			ManagerHelper.deleteAll(archive, tha, versions(tha, urn.toString()), 0);
			tha.commitOnCleanup();
		}
	}

	public void shrinkArchive(URN urn, int archiveDepth) {
		// A negative depth leaves the archive unchanged.
		if (archiveDepth < 0) {
			return;
		}
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(archive)) {
			tha.beginIfFirst();
			List<Version> all = versions(tha, urn.toString());
			// one place is kept free for the version about to be created
			int remove = all.size() - Math.max(0, archiveDepth - 1);
			// With depth 3 and 5 versions, 5 - 2 = 3 entries are removed; a depth of 0 or 1
			// removes all of them. Entries are removed from the front of the list in the order
			// VersionManager returns them.
			if (remove > 0) {
				ManagerHelper.deleteAll(archive, tha, all.subList(0, remove), 0);
			}
			tha.commitOnCleanup();
		}
	}

	public int importVersion(Version version) {
		store(version);
		// The change set id is preferred, and the version number is used when the version has no
		// change set.
		return version.getChangeSet() == null ? version.getVersionNumber() : version.getChangeSet().getId();
	}

	public int reserveChangeSets(int count) {
		int first = 0;
		// The static lock makes reservations from every instance in this JVM take ids one after
		// another; a count of zero or less still takes one id. Only the first id is returned, and
		// the long from the sequence is cast to int.
		synchronized (CHANGE_SET_LOCK) {
			for (int i = 0; i < Math.max(1, count); i++) {
				int id = (int) ManagerService.getIdManager().getNextId(archive, "changeset");
				if (i == 0) {
					first = id;
				}
			}
		}
		return first;
	}
}
