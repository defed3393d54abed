package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.xmaps.content.ContentQuery;

/**
 * Picks the versions of a content: a content is stored as a final and/or a draft version, each
 * pointing to the other (getOtherContent).
 */
public class ContentManager extends BaseManager {

	/**
	 * @return the final version, null if the content has none
	 */
	public StandardContent getFinalContent(StandardContent content) {
		if (content == null) {
			return null;
		}
		// A final content is its own final version; its link is not followed.
		if (content.getFinalStatus()) {
			return content;
		}
		StandardContent other = content.getOtherContent();
		// Only a linked version that is final counts, so a draft linked to another draft gives
		// null.
		return other != null && other.getFinalStatus() ? other : null;
	}

	/**
	 * @return the draft version, or the final one if there is no draft
	 */
	public StandardContent getDraftContent(StandardContent content) {
		if (content == null) {
			return null;
		}
		if (!content.getFinalStatus()) {
			return content;
		}
		StandardContent other = content.getOtherContent();
		// Falls back to the given final content when there is no link or the link points to
		// another final one.
		return other != null && !other.getFinalStatus() ? other : content;
	}

	/**
	 * @return the version readers see: the final one, or the draft if there is no final one
	 */
	public StandardContent getContent(StandardContent content) {
		StandardContent result = getFinalContent(content);
		// Without a final version the given content is returned, so a draft stands in; null stays
		// null.
		return result != null ? result : content;
	}

	/**
	 * Same as getContent.
	 */
	public StandardContent getCurrentContent(StandardContent content) {
		return getContent(content);
	}

	/**
	 * Makes both contents the two versions of one content.
	 */
	public void addContent(StandardContent stored, StandardContent added) {
		// Sets the link on both sides, so getOtherContent works from either version.
		stored.setOtherContent(added);
		added.setOtherContent(stored);
	}

	/**
	 * Repairs the link between the versions of a stored content: a link to a version of the same
	 * status (or one not pointing back) is dropped.
	 */
	public void checkContentBinderStatus(StandardContent stored, StandardContent content) {
		StandardContent other = stored.getOtherContent();
		// Dropped when both share a status, or when the other already points to a third content.
		// An other with no link back is kept, and only the stored side is cleared.
		if (other != null && (other.getFinalStatus() == stored.getFinalStatus()
				|| (other.getOtherContent() != null && !other.getOtherContent().dbEquals(stored)))) {
			stored.setOtherContent(null);
		}
	}

	/**
	 * Replaces the content group of the content by the stored group of the same path (created
	 * with its parents if missing).
	 */
	public void linkContentGroupToDatabase(DBIdent dbIdent, TransactionHandler tha, StandardContent content) {
		ContentGroup group = content.getContentGroup();
		// Only a group not yet stored is replaced; no group or a stored one is left as it is.
		if (group == null || !group.isNew()) {
			return;
		}
		ContentGroup stored = de.elvotec.db.access.manager.ManagerFactory.getContentGroupManager(dbIdent).forceContentGroup(dbIdent, tha, group.getPath(), null);
		content.setContentGroup(stored);
	}

	/**
	 * Lists the contents a content search selects (see {@link ContentQuery#getDbFilter(boolean)}),
	 * ordered by name, descending when the search runs backwards or reads back from the last one.
	 * The caller closes the result.
	 */
	public QueryResult<StandardContent> contentByCriteriaIterator(DBIdent dbIdent, TransactionHandler tha, ContentQuery criteria) {
		Database database = ManagerHelper.getDatabase(dbIdent, tha);
		Query query = database.newDaoQuery(de.elvotec.db.access.manager.project.content.ContentManager.CONTENT_CLASS_ID);
		query.setFilter(criteria.getDbFilter(false));
		// Either flag reverses the name order.
		if (criteria.getBackwards() || criteria.isReadBackFromLast()) {
			query.getOrdering().descending(de.elvotec.db.access.manager.project.content.ContentManager.MEMBER_NAME);
		} else {
			query.getOrdering().ascending(de.elvotec.db.access.manager.project.content.ContentManager.MEMBER_NAME);
		}
		return database.executeQuery(tha, query, null, 0);
	}
}
