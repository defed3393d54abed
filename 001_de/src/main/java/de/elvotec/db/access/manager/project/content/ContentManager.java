package de.elvotec.db.access.manager.project.content;

import de.elvotec.db.access.controller.PagingInformation;
import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.ManagerEnum;
import de.elvotec.db.access.manager.ManagerImpl;
import de.elvotec.db.access.manager.ObjectIdentity;
import de.elvotec.db.access.manager.ObjectQuery;
import de.elvotec.db.access.manager.Page;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the contents of a project database: by full path and version, in pages, and the versions
 * of a content (a content is stored as final and/or draft version, linked with each other).
 */
public class ContentManager extends de.elvotec.dbaccess.manager.ContentManager implements de.elvotec.db.access.manager.Manager {
	/** class id of StandardContent */
	public static final int CONTENT_CLASS_ID = 36;
	/** member ids of StandardContent used in filters */
	public static final int MEMBER_NAME = 10;
	public static final int MEMBER_FINAL = 24;

	private final Pager pager = new Pager();

	/**
	 * @return the filter selecting the versions of the status, null for the priority statuses
	 */
	public static Filter getContentStatusFilter(ContentStatus status) {
		// Only the two ONLY statuses filter on the final flag; any other status, null included,
		// applies no status filter.
		Filter result = null;
		if (status == ContentStatus.FINALONLY) {
			result = FilterImpl.eq(MEMBER_FINAL, Boolean.TRUE);
		} else if (status == ContentStatus.DRAFTONLY) {
			result = FilterImpl.eq(MEMBER_FINAL, Boolean.FALSE);
		}
		return result;
	}

	/**
	 * @return the version of the status of the content, null if there is none
	 */
	public StandardContent selectVersion(StandardContent content, ContentStatus status) {
		// A null content gives null for every status. A null status throws in the switch;
		// readContent replaces it with FINALPRIORITY.
		if (content == null) {
			return null;
		}
		switch (status) {
			case FINALONLY:
				return getFinalContent(content);
			case DRAFTONLY: {
				StandardContent draft = getDraftContent(content);
				// A final version is not accepted as the draft.
				return draft != null && !draft.getFinalStatus() ? draft : null;
			}
			case FINALPRIORITY:
				return getContent(content);
			default:
				// The remaining statuses take the draft getter's result unchecked, final or not.
				return getDraftContent(content);
		}
	}

	/**
	 * @return the content of the full path in the given version, null if there is none
	 */
	public StandardContent readContent(DBIdent dbIdent, TransactionHandler tha, final String fullPath, ContentStatus status, ManagerCallback callback) {
		// The first content whose full path matches is taken, whichever version it is;
		// selectVersion then moves to the wanted version.
		StandardContent found = ManagerHelper.selectFirst(dbIdent, tha, StandardContent.class, new ManagerHelper.Condition<StandardContent>() {
			public boolean matches(StandardContent content) {
				// A null fullPath matches nothing, so the read returns null.
				return fullPath != null && fullPath.equals(BAO.StandardContent().getFullPath(content));
			}
		});
		return selectVersion(found, status == null ? ContentStatus.FINALPRIORITY : status);
	}

	public StandardContent readContent(TransactionHandler tha, ContentIdentity oid, ManagerCallback callback) {
		// The identity's database takes precedence over the handler's.
		return readContent(oid.getDbIdent() != null ? oid.getDbIdent() : tha.getDBIdent(), tha, oid.getFullPath(), oid.getContentStatus(), callback);
	}

	/**
	 * @param callbackOrSession a ManagerCallback, a session or null
	 * @return the content of the identity (a ContentIdentity)
	 */
	public StandardContent read(TransactionHandler tha, ObjectIdentity oid, Object callbackOrSession) {
		// An identity that is not a ContentIdentity throws ClassCastException; a session or any
		// other object means no callback.
		return readContent(tha, (ContentIdentity) oid, callbackOrSession instanceof ManagerCallback ? (ManagerCallback) callbackOrSession : null);
	}

	public Page<ContentIdentity> list(DBIdent dbIdent, TransactionHandler tha, Filter filter, int pageSize, ManagerCallback callback) {
		return pager.list(dbIdent, tha, filter, pageSize, callback);
	}

	/**
	 * Lists by paging information (page size, sort member, direction).
	 */
	public Page<ContentIdentity> list(DBIdent dbIdent, TransactionHandler tha, Filter filter, ManagerCallback callback, PagingInformation paging) {
		// Without paging information: no page size, default order, ascending.
		int pageSize = paging == null ? -1 : paging.getPageSize();
		int order = paging == null ? -1 : paging.getSortType();
		boolean ascending = paging == null || paging.isAscending();
		// Never starts from the last page.
		return pager.list(dbIdent, tha, filter, pageSize, callback, order, ascending, false);
	}

	public Page<ContentIdentity> listContents(DBIdent dbIdent, TransactionHandler tha, Filter filter, int pageSize, ManagerCallback callback) {
		return pager.list(dbIdent, tha, filter, pageSize, callback);
	}

	public Page<ContentIdentity> pageDown(TransactionHandler tha, Page<ContentIdentity> page, ManagerCallback callback) {
		return pager.pageDown(tha, page, callback);
	}

	public Page<ContentIdentity> pageUp(TransactionHandler tha, Page<ContentIdentity> page, ManagerCallback callback) {
		return pager.pageUp(tha, page, callback);
	}

	public int count(DBIdent dbIdent, TransactionHandler tha, Filter filter, ManagerCallback callback) {
		return pager.count(dbIdent, tha, filter, callback);
	}

	/**
	 * The object store keeps no flat attribute tables; attributes are searched on the contents
	 * themselves, so there is nothing to delete.
	 */
	public void deleteFlatAttributes(DBIdent dbIdent, TransactionHandler tha, String groupPath, String contentName, boolean isFinal) {
	}

	/**
	 * @return alias to group path of all content groups with an alias
	 */
	public Map<String, String> readGroupAliasMap(DBIdent dbIdent) {
		// A TreeMap keeps the aliases sorted; for a duplicate alias, the group read last wins.
		Map<String, String> result = new TreeMap<String, String>();
		// A null handler and a null condition select every group.
		List<ContentGroup> groups = ManagerHelper.select(dbIdent, null, ContentGroup.class, null);
		for (ContentGroup group : groups) {
			if (group.getAlias() != null && group.getAlias().length() > 0) {
				result.put(group.getAlias(), group.getPath());
			}
		}
		return result;
	}

	/**
	 * Pages over the content versions.
	 */
	private class Pager extends ManagerImpl<ContentIdentity, StandardContent> {
		@Override
		protected int getDaoClassId() {
			return CONTENT_CLASS_ID;
		}

		@Override
		protected ManagerEnum getManagerId() {
			return ManagerEnum.CONTENT_MANAGER;
		}

		@Override
		protected Object getOffset(ContentIdentity oid) {
			return oid.getFullPath();
		}

		@Override
		protected FieldRef getMemberIdForPaging() {
			return new Field(MEMBER_NAME);
		}

		@Override
		protected Filter createFilter(ObjectQuery query) {
			return null;
		}

		@Override
		protected ContentIdentity createOid(DBIdent dbIdent, StandardContent dao) {
			// The dbIdent argument is not used; the identity takes the content's own database.
			return ContentIdentity.newInstance(dao);
		}

		@Override
		protected StandardContent opRead(ManagerCallback callback, TransactionHandler tha, ContentIdentity oid) {
			// Reads go through readContent, and so through selectVersion for the identity's
			// status.
			return readContent(tha, oid, callback);
		}
	}
}
