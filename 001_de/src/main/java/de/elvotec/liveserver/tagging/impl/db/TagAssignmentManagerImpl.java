/*
 * Manages tag assignments in the tagging database. It inserts them under blacklist,
 * suggestion-list and uniqueness rules, finds, lists and counts them, and deletes single or aged
 * ones together with targets left without any assignment. Each public method packs its arguments
 * into an Object array with an operation id and hands it to transactionalOp. delegateOp then
 * unpacks that array by position and calls the matching op method, which works inside the given
 * TransactionHandler. Insert and delete lock the target URN before the assignment URN, and both
 * build the assignment URN through getTagAssignmentURN so they contend on the same string.
 */
package de.elvotec.liveserver.tagging.impl.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.ManagerCallbackAdapter;
import de.elvotec.db.access.manager.ManagerEnum;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.ManagerImpl;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.ObjectQuery;
import de.elvotec.db.access.manager.TagIdentity;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.helper.query.filter.Navigate;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagAssignmentURN;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.dbaccess.tagging.TagTargetURN;
import de.elvotec.dbaccess.utils.TagAssignmentUtils;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.tagging.TaggingConstants.AddTagAssignmentResult;
import de.elvotec.liveserver.tagging.TaggingConstants.TagType;
import de.elvotec.liveserver.tagging.db.TagAssignmentManager;
import de.elvotec.liveserver.tagging.impl.BasicTagTarget;
import de.elvotec.liveserver.tagging.impl.BlackListController;
import de.elvotec.liveserver.tagging.impl.SuggestionListController;
import de.elvotec.liveserver.tagging.impl.TagInfo;
import de.elvotec.liveserver.tagging.impl.TagTargetFilterData;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurationImpl;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.dynament.TargetIndexImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Extends the generic manager with the tag-assignment operations. getDaoClassId, createOid and the
 * other overrides near the end supply the type-specific parts the base class asks for.
 */
@RevisionInfo(revision="$Revision: 68910 $", name="$Name: 16.0.0.687_201612052302 $")
public class TagAssignmentManagerImpl extends ManagerImpl<TagAssignmentOid, TagAssignment> implements TagAssignmentManager {

	/**
	 * Shared by all instances. This class uses it only to log, at debug level, an assignment that
	 * was read back without a target.
	 */
	private static Logger taggingLogger = LoggerFactory.getLogger(LoggerConstants.TAGGING);
	
	/**
	 * Operation ids dispatched by delegateOp; each public method passes one of them to
	 * transactionalOp. An id not handled in the switch is forwarded to super.delegateOp, so a new
	 * id must not collide with one the base class already handles.
	 */
	private static final int	OP_INSERT_TAG_ASSIGNMENT							= 7;
	private static final int	OP_READ_TAG_ASSIGNMENT_BY_TAGNAME_AND_TARGET		= 8;
	private static final int	OP_DELETE_TAG_ASSIGNMENT							= 9;
	private static final int	OP_GET_ASSIGNED_TAGS								= 10;

	private static final int	OP_GET_TAG_ASSIGNMENTS_BY_TAG_NAME					= 11;
	private static final int	OP_DELETE_OLD_ASSIGNMENTS							= 12;
	private static final int	OP_DELETE_OLD_ASSIGNMENT_STATISTICS					= 13;
	private static final int	OP_COUNT_OLD_ASSIGNMENTS							= 14;
	private static final int	OP_COULT_OLD_ASSIGNMENT_STATISTICS					= 15;
	/**
	 * Static and atomic, so every instance and thread draws a distinct increment. Insert adds it
	 * to the current milliseconds to form the default uniqueness value it passes to
	 * TagAssignmentUtils.
	 */
	private static AtomicLong defaultUniquenessValueCounter                         = new AtomicLong(); 
	
	/**
	 * The array order must match the casts in delegateOp. There session is cast to Session and
	 * taggingConfiguration to TaggingConfigurationImpl, so callers must pass those concrete types
	 * or the cast throws ClassCastException.
	 */
	public AddTagAssignmentResult insertTagAssignment(DBIdent dbIdent, TransactionHandler parentHandler, TagAssignment tagAssignment, String tagName, TagTarget tagTarget, ParameterHandler requestParams, Requestor session, TaggingConfiguration taggingConfiguration, boolean forceUpdate, boolean updateStatistics, ManagerCallback callback) {
		AddTagAssignmentResult result = (AddTagAssignmentResult) transactionalOp(callback, dbIdent, parentHandler, OP_INSERT_TAG_ASSIGNMENT, new Object[] { tagAssignment, tagName, tagTarget, requestParams, session, taggingConfiguration, forceUpdate, updateStatistics });
		return result;
	}

	/**
	 * delegateOp passes null for the assigning user, so the user is not part of this lookup. A
	 * null uniqueness value adds no uniqueness condition, so any assignment of the tag on the
	 * target can be returned.
	 */
	public TagAssignment findTagAssignment(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, TagTarget tagTarget, String uniquenessExprValue, ManagerCallback callback) {
		TagAssignment result = (TagAssignment) transactionalOp(callback, dbIdent, parentHandler, OP_READ_TAG_ASSIGNMENT_BY_TAGNAME_AND_TARGET, new Object[] { tagName, tagTarget, uniquenessExprValue });
		return result;
	}

	@Override
	public List<TagAssignment> findTagAssignmentsByTagName(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, Filter tagAssignmentStatisticsFilter, TagTargetFilterData filterData, TaggingConfiguration taggingConfig, ManagerCallback callback) {
		// The array holds taggingConfig before filterData, the reverse of this method's parameter
		// order, because that is the order delegateOp reads.
		@SuppressWarnings("unchecked")
		List<TagAssignment> result = (List<TagAssignment>) transactionalOp(callback, dbIdent, parentHandler, OP_GET_TAG_ASSIGNMENTS_BY_TAG_NAME, new Object[] { tagName, tagAssignmentStatisticsFilter, taggingConfig, filterData });
		return result;
	}

	/**
	 * Deletes assignments at or before timeStamp. processInfo may be null; then no progress is
	 * reported and no stop request is checked.
	 */
	public void deleteOldTagAssignments(DBIdent dbIdent, TransactionHandler parentHandler, TaggingConfiguration taggingConfig, long timeStamp, ProcessInfo processInfo, ManagerCallback callback) {
		transactionalOp(callback, dbIdent, parentHandler, OP_DELETE_OLD_ASSIGNMENTS, new Object[] { taggingConfig, timeStamp, processInfo });
	}

	public void deleteOldTagAssignmentStatistics(DBIdent dbIdent, TransactionHandler parentHandler, TaggingConfiguration taggingConfig, long timeStamp, ProcessInfo processInfo, ManagerCallback callback) {
		transactionalOp(callback, dbIdent, parentHandler, OP_DELETE_OLD_ASSIGNMENT_STATISTICS, new Object[] { taggingConfig, timeStamp, processInfo });
	}

	public int countOldTagAssignments(DBIdent dbIdent, TransactionHandler parentHandler, TaggingConfiguration taggingConfig, long timeStamp, ManagerCallback callback) {
		// Counts with the same filter that opDeleteOldTagAssignments uses for the same timestamp,
		// so the number matches what that delete would select at call time.
		int result = (Integer) transactionalOp(callback, dbIdent, parentHandler, OP_COUNT_OLD_ASSIGNMENTS, new Object[] { taggingConfig, timeStamp});
		return result;
	}

	public int countOldTagAssignmentStatistics(DBIdent dbIdent, TransactionHandler parentHandler, TaggingConfiguration taggingConfig, long timeStamp, ManagerCallback callback) {
		// Sums the matching statistics over every class id listed in
		// TargetIndexImpl.ALLOWED_CLASS_IDS_OF_TAGASSIGNMENT_STATISTICS.
		int result = (Integer) transactionalOp(callback, dbIdent, parentHandler, OP_COULT_OLD_ASSIGNMENT_STATISTICS, new Object[] { taggingConfig, timeStamp});
		return result;
	}
	
	public void deleteTagAssignment(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, String assigningUser, TagTarget tagTarget, String uniquenessValue, ManagerCallback callback) {
		// A null uniquenessValue removes every assignment of the tag by that user on the target,
		// whatever its uniqueness value. A null assigningUser drops the user condition.
		transactionalOp(callback, dbIdent, parentHandler, OP_DELETE_TAG_ASSIGNMENT, new Object[] { tagName, assigningUser, tagTarget, uniquenessValue});
	}

	/**
	 * Returns one TagInfo per tag name found on the target, each with its count, sorted by count
	 * with the highest first.
	 */
	public List<TagInfo> getAssignedTags(DBIdent dbIdent, TransactionHandler parentHandler, TagTarget tagTarget, TaggingConfiguration taggingConfig, Filter tagAssignmentStatisticsFilter, TagTargetFilterData filterData, ManagerCallback callback) {
		@SuppressWarnings("unchecked")
		List<TagInfo> result = (List<TagInfo>) transactionalOp(callback, dbIdent, parentHandler, OP_GET_ASSIGNED_TAGS, new Object[] { tagTarget, taggingConfig, tagAssignmentStatisticsFilter, filterData });
		return result;
	}
	
	@Override
	protected <T> T delegateOp(ManagerCallback callback, TransactionHandler parentHandler, int opId, Object[] params) {
		// Unpacks params by position, so these indices must stay in step with the arrays built by
		// the public methods above. The two single-delete and old-delete ops leave result null.
		Object result = null;
		switch (opId) {
			case OP_INSERT_TAG_ASSIGNMENT:
				result = opInsertTagAssignment(callback, parentHandler, (TagAssignment) params[0], (String) params[1], (TagTarget) params[2], (ParameterHandler) params[3], (Session) params[4], (TaggingConfigurationImpl) params[5], (Boolean) params[6], (Boolean) params[7]);
				break;
			case OP_READ_TAG_ASSIGNMENT_BY_TAGNAME_AND_TARGET:
				result = opFindTagAssignment(callback, parentHandler, (String) params[0], null, (TagTarget) params[1], (String) params[2]);
				break;
			case OP_DELETE_TAG_ASSIGNMENT:
				opDeleteTagAssignment(callback, parentHandler, (String) params[0], (String) params[1], (TagTarget) params[2], (String) params[3]);
				break;
			case OP_GET_ASSIGNED_TAGS:
				result = opGetAssignedTags(callback, parentHandler, (TagTarget) params[0], (TaggingConfigurationImpl) params[1], (FilterImpl) params[2], (TagTargetFilterData) params[3]);
				break;
			case OP_GET_TAG_ASSIGNMENTS_BY_TAG_NAME:
				result = opGetTagAssignmentsByTagName(callback, parentHandler, (String) params[0], (FilterImpl) params[1], (TaggingConfigurationImpl) params[2], (TagTargetFilterData) params[3]);
				break;
			case OP_DELETE_OLD_ASSIGNMENTS:
				opDeleteOldTagAssignments(callback, parentHandler, (TaggingConfigurationImpl) params[0], (Long)params[1], (ProcessInfo) params[2]);
				break;
			case OP_DELETE_OLD_ASSIGNMENT_STATISTICS:
				opDeleteOldTagAssignmentStatistics(callback, parentHandler, (TaggingConfigurationImpl) params[0], (Long)params[1], (ProcessInfo) params[2]);
				break;
			case OP_COUNT_OLD_ASSIGNMENTS:
				result = opCountOldTagAssignments(callback, parentHandler, (TaggingConfigurationImpl) params[0], (Long)params[1]);
				break;
			case OP_COULT_OLD_ASSIGNMENT_STATISTICS:
				result = opCountOldTagAssignmentStatistics(callback, parentHandler, (TaggingConfigurationImpl)params[0], (Long)params[1]);
				break;
			default:
				result = super.delegateOp(callback, parentHandler, opId, params);
		}
		// The cast is unchecked, so a caller expecting a type other than the one the op returns
		// gets a ClassCastException at its own assignment.
		return (T) result;
	}
	
	/**
	 * Deletes the matching assignments one by one. After each delete it removes the target if no
	 * assignment still matches it, along with the aggregation records that refer to that target.
	 * The remaining-assignment check uses only the target filter, so assignments of every tag
	 * count, not just those of tagName.
	 */
	protected void opDeleteTagAssignment(ManagerCallback callback, TransactionHandler parentHandler, String tagName, String assigningUser, TagTarget tagTarget, String uniquenessExprValue) {
		List<TagAssignment> dbTagAssignments = new ArrayList<>();
		
		if (uniquenessExprValue != null) {
			TagAssignment dbTagAssignment = opFindTagAssignment(callback, parentHandler, tagName, assigningUser, tagTarget, uniquenessExprValue);
			dbTagAssignments.add(dbTagAssignment);	
		} else {
			// without a uniqueness value, all matching assignments are removed regardless of their uniqueness value
			dbTagAssignments = findTagAssignmentsIgnoringUniquenessValuese(parentHandler, tagName, assigningUser, tagTarget);
		}
			
		// Needed only to obtain the target lock URN inside the loop.
		TagTargetManagerImpl tagTargetManager = (TagTargetManagerImpl) ManagerFactory.getTagTargetManager();
			
		for (TagAssignment dbTagAssignment : dbTagAssignments) {
			Database database = DatabaseServiceImpl.getDatabase(parentHandler.getDBIdent());
			// Built from the uniqueness value passed in, with the same getTagAssignmentURN that
			// insert uses, so both sides lock the same string for the same tag, target and value.
			TagAssignmentURN tagAssignmentLockStr = getTagAssignmentURN(parentHandler.getDBIdent().getProjectId(), tagName, tagTarget, uniquenessExprValue);
			// The target is locked first and the assignment second, the same order as on insert,
			// and both are held through the remaining-assignment check. This keeps a concurrent
			// insert from attaching a new assignment to a target that is about to be removed.
			TagTargetURN tagTargetLockStr = tagTargetManager.getURN(tagTarget);
			parentHandler.lock(tagTargetLockStr);
			parentHandler.lock(tagAssignmentLockStr);
			database.delete(parentHandler, dbTagAssignment, 0);
			
			// check if the target still has assignments

			Query query = new QueryImpl(8);
			// Uses the class id that getDaoClassId returns together with the exact target filter.
			// An empty iterator means the delete just removed the last assignment on this target.
			query.setFilter(getTagTargetNavigateFilter(tagTarget));
			QueryResult<TagTarget> queryResult = database.executeQuery(parentHandler, query, null, 0);
			if (!queryResult.getIterator().hasNext()) {
				// we have to delete the targets and aggregation records while remains without assignments
				query = new QueryImpl(37);
				// These rows are matched on their own members through getTagTargetFilter rather
				// than through a navigation, and each row is handled as a TagTarget.
				query.setFilter(getTagTargetFilter(tagTarget));
				queryResult = database.executeQuery(parentHandler, query, null, 0);
				Iterator<TagTarget> iter =  queryResult.getIterator();
				while (iter.hasNext()) {
					TagTarget dbTagTarget =  iter.next();
					
					// delete aggregation record
					Query aggRecQuery = new QueryImpl(16);
					// Aggregation records whose member 4 equals the target are deleted before the
					// target itself, so none is left referring to a deleted target.
					Filter filter = FilterImpl.op(7, new Field(4), dbTagTarget);
					aggRecQuery.setFilter(filter);
					QueryResult<TagAggregationRecord> aggRecQueryResult = database.executeQuery(parentHandler, aggRecQuery, null, 0);
					Iterator<TagAggregationRecord> aggRecIter = aggRecQueryResult.getIterator();
					while (aggRecIter.hasNext()) {
						database.delete(parentHandler, aggRecIter.next(), 0);
					}
					database.delete(parentHandler, dbTagTarget, 0);
				}
			}
			// commitOnCleanup is requested once per deleted assignment. With an empty list the
			// loop body never runs and no commit is requested.
			parentHandler.commitOnCleanup();
		}
	}

	/**
	 * Returns the first assignment matching the tag name and the target, plus the optional user
	 * and uniqueness conditions. opInsertTagAssignment treats a null result as not found. For
	 * example, tagName news with a null user and a null uniqueness value gives tag AND target,
	 * which can match an assignment with any uniqueness value.
	 */
	protected TagAssignment opFindTagAssignment(ManagerCallback callback, TransactionHandler parentHandler, String tagName, String assigningUser, TagTarget tagTarget, String uniquenessExprValue) {
		Database database = DatabaseServiceImpl.getDatabase(parentHandler.getDBIdent());
		Query query = new QueryImpl(8);
		// The tag name is reached through a navigation from the assignment, Field(6) then
		// Field(0), rather than through a direct member.
		Filter tagFilter = FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(6), new Field(0) }), tagName);
		if (assigningUser != null) {
			tagFilter = FilterImpl.and(tagFilter, FilterImpl.eq(2, assigningUser));
		}
		Filter tagTargetFilter = getTagTargetNavigateFilter(tagTarget);
		Filter filter = FilterImpl.and(tagFilter, tagTargetFilter);
		if (uniquenessExprValue != null) {
			Filter uniquenessExprValueFilter = FilterImpl.eq(5, uniquenessExprValue);
			filter = FilterImpl.and(filter, uniquenessExprValueFilter);
		}
		query.setFilter(filter);
		TagAssignment result = (TagAssignment) database.getFirst(parentHandler, query, null, 0);
		return result;
	}
	
	/**
	 * Uses the same conditions as opFindTagAssignment minus the uniqueness part, but collects
	 * every match. A null tagName also drops the tag condition, so every assignment on the target
	 * is returned, optionally limited to one user.
	 */
	private List<TagAssignment> findTagAssignmentsIgnoringUniquenessValuese(TransactionHandler parentHandler, String tagName, String assigningUser, TagTarget tagTarget) {
		List<TagAssignment> result = new ArrayList<>();
		
		Database database = DatabaseServiceImpl.getDatabase(parentHandler.getDBIdent());
		Query query = new QueryImpl(8);
		Filter tagFilter = tagName == null ? null : FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(6), new Field(0) }), tagName);
		if (assigningUser != null) {
			tagFilter = FilterImpl.and(tagFilter, FilterImpl.eq(2, assigningUser));
		}
		Filter tagTargetFilter = getTagTargetNavigateFilter(tagTarget);
		Filter filter = FilterImpl.and(tagFilter, tagTargetFilter);
		query.setFilter(filter);
		QueryResult<TagAssignment> queryResult = database.executeQuery(parentHandler, query, null, 0);
		Iterator<TagAssignment> iter = queryResult.getIterator();
		
		while (iter.hasNext()) {
			TagAssignment tagAssignment = iter.next();
			result.add(tagAssignment);
			
		}
		return result;
	}

	/**
	 * Checks the tag, makes sure the target exists, then either persists the caller's assignment,
	 * refreshes an existing one under forceUpdate, or changes nothing. BLACKLISTED means the
	 * blacklist holds the name. NOT_ADDED covers a suggestion-list rejection and an equal
	 * assignment that already exists, even when forceUpdate refreshed it. NEW means the tag was
	 * not yet on the target, and ADDED means it was, under another uniqueness value.
	 */
	protected AddTagAssignmentResult opInsertTagAssignment(ManagerCallback callback, TransactionHandler parentHandler, TagAssignment tagAssignment, String tagName, TagTarget tagTarget, ParameterHandler requestParams, Session session, TaggingConfigurationImpl taggingConfiguration, boolean forceUpdate, boolean updateStatistics) {
		AddTagAssignmentResult result = AddTagAssignmentResult.NOT_ADDED;

		String projectId = parentHandler.getDBIdent().getProjectId();
		
		TagManagerImpl tagManager = (TagManagerImpl) ManagerFactory.getTagManager();
		// Reads the tag inside the same transaction. A missing tag is thrown as an error, not
		// reported through a result value.
		Tag databaseTag = tagManager.opReadByName(null, parentHandler, tagName);
		if (databaseTag == null) {
			// the caller routine should check existence of the tag
			throw new NoSuchObjectException(new TagIdentity(parentHandler.getDBIdent(), tagName));
		}
		
		// The blacklist is checked before the suggestion list, so a blacklisted name yields
		// BLACKLISTED even if the suggestion list would allow it.
		if (new BlackListController(taggingConfiguration).blacklistContainsTag(tagName)) {
			result = AddTagAssignmentResult.BLACKLISTED;
		} else if (isTagAllowedBySuggestionList(databaseTag, taggingConfiguration, null)) {
			// The replicated copy is used for locking and for the lookup, while the caller's
			// tagTarget is what is passed to insertTagTarget.
			TagTarget replTagTarget = new DBReplicationVisitor().replicate(tagTarget);

			// find the target object based on the input data
			TagTargetManagerImpl tagTargetManager = (TagTargetManagerImpl) ManagerFactory.getTagTargetManager();
			// The target lock is taken here, before the assignment lock further down.
			parentHandler.lock(tagTargetManager.getURN(replTagTarget));
			tagTargetManager.insertTagTarget(parentHandler.getDBIdent(), null, tagTarget, false, null);
			// Re-read by unique id so the assignment is linked to the stored target object rather
			// than to the caller's instance.
			TagTarget databaseTagTarget = tagTargetManager.opFindByUniqueId(null, parentHandler, replTagTarget);
			
			String uniquenessExprValue = null;

			
			// A uniqueness value is produced only when statistics are updated and multiple
			// assignments are allowed. Otherwise it stays null, and an assignment is identified by
			// tag and target alone. For example, currentTimeMillis 1000 and counter 5 give the
			// default string 1005.
			if ((updateStatistics) && (taggingConfiguration.getAllowMultiTagAssignments())) {
			    // the default value is built from the current time and a counter
			    uniquenessExprValue = TagAssignmentUtils.getUniquenessExprValue(taggingConfiguration, session, requestParams, 
			            Long.toString(System.currentTimeMillis() + 
			                defaultUniquenessValueCounter.getAndIncrement()));
			}
			// The assignment lock is taken before both lookups below, so the existence check and
			// the later persist or update happen while it is held.
			TagAssignmentURN tagAssignmentURN = getTagAssignmentURN(projectId, databaseTag.getName(), databaseTagTarget, uniquenessExprValue);
			parentHandler.lock(tagAssignmentURN);
			TagAssignment databaseTagAssignment = opFindTagAssignment(null, parentHandler, tagName, null, databaseTagTarget, uniquenessExprValue);
			TagAssignment nonUniqueAssignment;
			// With multiple assignments allowed, a second lookup without the uniqueness condition
			// shows whether the tag is already on the target under any value. Otherwise the first
			// lookup already answers that.
			if (taggingConfiguration.getAllowMultiTagAssignments()) {
			    nonUniqueAssignment = opFindTagAssignment(null, parentHandler, tagName, null, databaseTagTarget, null);
			} else {
			    nonUniqueAssignment = databaseTagAssignment;
			}

			if (databaseTagAssignment == null) {
				tagAssignment.setTag(databaseTag);
				tagAssignment.setTagTarget(databaseTagTarget);
				tagAssignment.setUniquenessExprValue(uniquenessExprValue);
				// A new assignment takes its weight from the stored tag, while the forceUpdate
				// branch copies the weight from the incoming assignment instead.
				tagAssignment.setWeight(databaseTag.getWeight());
				
				// Statistics are attached before the assigning user is cleared below.
				if ((updateStatistics) && (taggingConfiguration.getSaveTagAssignmentStatistics())) {
					TagAssignmentUtils.addTagAssignmentStatistics(tagAssignment, databaseTagTarget, requestParams, session, taggingConfiguration);
				}
				if (!taggingConfiguration.getSaveLogin()) {
				    tagAssignment.setAssigningUser(null);
				}
				
				Database database = DatabaseServiceImpl.getDatabase(parentHandler.getDBIdent());
				database.makePersistent(parentHandler, tagAssignment, 0);
				parentHandler.commitOnCleanup();
				// Example: with multiple assignments allowed, the target already carries the tag
				// with value u1 and the new value is u2. The first lookup misses and the second
				// finds u1, so the result is ADDED; with no earlier assignment at all it is NEW.
				result = nonUniqueAssignment == null ? AddTagAssignmentResult.NEW : AddTagAssignmentResult.ADDED;
			} else if (forceUpdate) {
				// Copies user, time and weight onto the stored assignment and requests a commit,
				// but the result stays NOT_ADDED. Without forceUpdate, an existing assignment is
				// left untouched.
				databaseTagAssignment.setAssigningUser(tagAssignment.getAssigningUser());
				databaseTagAssignment.setAssignmentTime(tagAssignment.getAssignmentTime());
				databaseTagAssignment.setWeight(tagAssignment.getWeight());
				parentHandler.commitOnCleanup();
			}
		}

		return result;
	}

	/**
	 * Returns true whenever other tags are not disallowed. Otherwise the suggestion-list mode
	 * decides: only editorial tags, every defined tag, or membership in the suggestion list for
	 * the given variant. A mode not named in the switch leaves the result false.
	 */
	private boolean isTagAllowedBySuggestionList(Tag tag, TaggingConfigurationImpl taggingConfig, String suggestionListVariant) {
		boolean result = false;
		if (taggingConfig.isDisallowedOtherTags() == false) {
			result = true;
		} else {
			switch (taggingConfig.getSuggestionListMode()) {
				case ALL_EDITORIAL_TAGS:
					result = BAO.Tag().getType(tag) == TagType.EDITORIAL;
					break;
				case ALL_DEFINED_TAGS:
					// always true
					result = true;
					break;
				case SUGGESTION_LIST:
					result = new SuggestionListController(taggingConfig, suggestionListVariant).suggestionListContainsTag(tag);
					break;
			}
		}
		return result;
	}

	/**
	 * Lists the target's assignments through opGetTagAssignmentsByTagName with no tag name, then
	 * counts them per tag name. A null filterData is replaced by a fresh one, and a passed-in one
	 * has its target overwritten, so the caller's object changes. Because the tag name is null, no
	 * ordering is applied to the query.
	 */
	protected List<TagInfo> opGetAssignedTags(ManagerCallback callback, TransactionHandler parentHandler, TagTarget tagTarget, TaggingConfigurationImpl taggingConfig, Filter tagAssignmentStatisticsFilter, TagTargetFilterData filterData) {
		if (filterData == null) {
			filterData = new TagTargetFilterData();
		}
		filterData.setTarget(BasicTagTarget.fromTagTarget(tagTarget));
		List<TagAssignment> tagAssignments = opGetTagAssignmentsByTagName(callback, parentHandler, null, tagAssignmentStatisticsFilter, taggingConfig, filterData);
		Map<String, TagInfo> tagCounts = new HashMap<String, TagInfo>();

		// Example: assignments tagged A, B, A give A with count 2 and B with count 1.
		for (TagAssignment tagAssignment : tagAssignments) {
			Tag tag = tagAssignment.getTag();
			TagInfo tagInfo = tagCounts.get(tag.getName());
			if (tagInfo == null) {
				tagInfo = new TagInfo();
				tagInfo.setTag(tag);
			}
			tagInfo.setCount(tagInfo.getCount() + 1);
			tagCounts.put(tag.getName(), tagInfo);
		}

		List<TagInfo> result = new ArrayList<TagInfo>();
		result.addAll(tagCounts.values());

		// Sorts by count, highest first. Equal counts compare as 0, and because Collections.sort
		// is stable they keep the HashMap's iteration order, which is unspecified.
		Collections.sort(result, new Comparator<TagInfo>() {
			public int compare(TagInfo o1, TagInfo o2) {
				int comparisonResult = 0;
				if (o1.getCount() > o2.getCount()) {
					comparisonResult = -1;
				} else if (o1.getCount() < o2.getCount()) {
					comparisonResult = 1;
				}
				return comparisonResult;
			}
		});
		return result;
	}


	/**
	 * Builds one of two queries. Without a statistics filter it queries assignments directly and
	 * matches members on the assignment. With one, it queries the target index's statistics class,
	 * projects the Field(0) navigation and reaches assignment members through that extra step.
	 * Both branches then apply paging from filterData, run the query and return replicated
	 * assignments.
	 */
	@SuppressWarnings("unchecked")
	protected List<TagAssignment> opGetTagAssignmentsByTagName(ManagerCallback callback, TransactionHandler parentHandler, String tagName, Filter tagAssignmentStatisticsFilter, TaggingConfigurationImpl taggingConfig, TagTargetFilterData filterData) {
		List<TagAssignment> result = new ArrayList<TagAssignment>();

		Query query;
		if (tagAssignmentStatisticsFilter == null) {
			query = new QueryImpl(8);
			// With a null tag name the filter starts as null and later conditions are combined
			// onto it. If none apply, the query runs with a null filter.
			Filter filter = tagName == null ? null : FilterImpl.op(3, new Navigate(new FieldRef[] { new Field(6), new Field(0) }), tagName);

			if (taggingConfig != null) {
				String configProject = taggingConfig.getConfigProject();
				String configName = taggingConfig.getName();
				// The project and name conditions are added only when both are set; if either is
				// missing, both are skipped.
				if (configName != null && configProject != null) {
					Filter taggingConfigProjectFilter = FilterImpl.eq(1, configProject);
					filter = FilterImpl.and(filter, taggingConfigProjectFilter);
					
					Filter taggingConfigNameFilter = FilterImpl.eq(0, configName);
					filter = FilterImpl.and(filter, taggingConfigNameFilter);
				}
			}
			if (filterData != null) {
				if (filterData.getTarget() != null) {
					TagTarget tagTarget = filterData.getTarget().toTagTarget();

					Filter tagTargetFilter = getTagTargetNavigateFilterWithOptionalValues(tagTarget);
					filter = FilterImpl.and(filter, tagTargetFilter);
					
				}
				if (filterData.getTagFilter() != null) {
					Filter tagFilter = filterData.getTagFilter().getDbFilterTA();
					filter = FilterImpl.and(filter, tagFilter);
				}
				if (!BasicStringTool.isEmptyString(filterData.getLogin())) {
					Filter loginFilter = FilterImpl.eq(2, filterData.getLogin());
					filter = FilterImpl.and(filter, loginFilter);
				}
				if (!BasicStringTool.isEmptyString(filterData.getUniquenessExpression())) {
					Filter uniquenessExpressionFilter = FilterImpl.eq(5, filterData.getUniquenessExpression());
					filter = FilterImpl.and(filter, uniquenessExpressionFilter);
				}
				// The value -1 marks no time condition. Any other value is used as the comparison
				// operator against member 3, the member also used for time ordering and paging.
				if (filterData.getAssignmentTimeOP() != -1) {
					Filter assignmentTimeFilter = FilterImpl.op(filterData.getAssignmentTimeOP(), 3, Long.valueOf(filterData.getAssignmentTime()));
					filter = FilterImpl.and(filter, assignmentTimeFilter);
				}
			}
			query.setFilter(filter);

			// Ordering is applied only when a tag name is given. Assignment-time ordering wins
			// over tag-name ordering, and only one of them is used.
			if (tagName != null && filterData != null) {
				if (filterData.getAssignmentTimeOrdering() == TagTargetFilterData.Ordering.ASC) {
					query.getOrdering().ascending(3);
				} else if (filterData.getAssignmentTimeOrdering() == TagTargetFilterData.Ordering.DESC) {
					query.getOrdering().descending(3);
				} else if (filterData.getTagNameOrdering() == TagTargetFilterData.Ordering.ASC) {
					query.getOrdering().ascending(6, 0);
				} else if (filterData.getTagNameOrdering() == TagTargetFilterData.Ordering.DESC) {
					query.getOrdering().descending(6, 0);
				}
			}
			
		} else {
			// taggingConfig is used here without a null check, so passing a statistics filter
			// requires a configuration.
			query = new QueryImpl(taggingConfig.getTargetIndex().getTargetDaoClassId());
			// The result loop expects these projected values to be TagAssignment objects and skips
			// anything else.
			query.setProjection(new Navigate(new Field(0)), true);

			Filter tagNameFilter = tagName == null ? null : FilterImpl.op(3, new Navigate(new FieldRef[] { new Field(0), new Field(6), new Field(0) }), tagName);
			Filter filter = FilterImpl.and(tagAssignmentStatisticsFilter, tagNameFilter);

			// Unlike the first branch, the project and name conditions are always added here,
			// using the configuration's values even when they are null.
			Filter taggingConfigProjectFilter = FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(0), new Field(1) }), taggingConfig.getConfigProject());
			filter = FilterImpl.and(filter, taggingConfigProjectFilter);
			
			Filter taggingConfigNameFilter = FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(0), new Field(0) }), taggingConfig.getName());
			filter = FilterImpl.and(filter, taggingConfigNameFilter);
			
			if (filterData != null) {
				if (filterData.getTarget() != null) {
					TagTarget tagTarget = filterData.getTarget().toTagTarget();
					Filter tagTargetFilter = getTagTargetFilterNavigateFromTagAssignmentStatisticsWithOptionalValues(tagTarget);
					filter = FilterImpl.and(filter, tagTargetFilter);
				}
				if (filterData.getTagFilter() != null) {
					Filter tagFilter = filterData.getTagFilter().getDbFilterTAS();
					filter = FilterImpl.and(filter, tagFilter);
				}
				if (!BasicStringTool.isEmptyString(filterData.getLogin())) {
					Filter loginFilter = FilterImpl.op(7, new Navigate(new Field(0), new Field(2)), filterData.getLogin());
					filter = FilterImpl.and(filter, loginFilter);
				}
				if (filterData.getAssignmentTimeOP() != -1) {
					Filter assignmentTimeFilter = FilterImpl.op(filterData.getAssignmentTimeOP(), new Navigate(new Field(0), new Field(3)), Long.valueOf(filterData.getAssignmentTime()));
					filter = FilterImpl.and(filter, assignmentTimeFilter);
				}
			}
			query.setFilter(filter);

			if (tagName != null && filterData != null) {
				if (filterData.getAssignmentTimeOrdering() == TagTargetFilterData.Ordering.ASC) {
					// The ordering key is also added as a projection, so a row can carry more than
					// one value. The result loop takes the TagAssignment from element 0 of an
					// Object[] row.
					query.getOrdering().ascending(new Navigate(new Field(0), new Field(3)));
					query.addProjection(new Navigate(new Field(0), new Field(3)));
				} else if (filterData.getAssignmentTimeOrdering() == TagTargetFilterData.Ordering.DESC) {
					query.getOrdering().descending(new Navigate(new Field(0), new Field(3)));
					query.addProjection(new Navigate(new Field(0), new Field(3)));
				} else if (filterData.getTagNameOrdering() == TagTargetFilterData.Ordering.ASC) {
					query.getOrdering().ascending(new Navigate(new FieldRef[] { new Field(0), new Field(6), new Field(0) }));
					query.addProjection(new Navigate(new FieldRef[] { new Field(0), new Field(6), new Field(0) }));
				} else if (filterData.getTagNameOrdering() == TagTargetFilterData.Ordering.DESC) {
					query.getOrdering().descending(new Navigate(new FieldRef[] { new Field(0), new Field(6), new Field(0) }));
					query.addProjection(new Navigate(new FieldRef[] { new Field(0), new Field(6), new Field(0) }));
				}
			}
		}
		Database database = DatabaseServiceImpl.getDatabase(parentHandler.getDBIdent());
		// A first-result of 0 or below is not set. A maxResults of -1 means no limit, and any
		// other value, including 0, is passed on.
		if (filterData != null && filterData.getFirst() > 0) {
			query.setFirstResult(filterData.getFirst());
		}
		if (filterData != null && filterData.getMaxResults() != -1) {
			query.setMaxResults(filterData.getMaxResults());
		}
		QueryResult<Object> queryResult = database.executeQuery(parentHandler, query, null, 0);
		
		TagAssignment replTagAssignment;
		// Rows that are neither a TagAssignment nor an Object[] starting with one are skipped
		// without notice.
		for (Object objresult : queryResult) {
			TagAssignment tagAssignment = null;
			if (objresult instanceof TagAssignment) {
				tagAssignment = (TagAssignment) objresult;
			} else if (objresult instanceof Object[] && ((Object[]) objresult)[0] instanceof TagAssignment) {
				tagAssignment = (TagAssignment) ((Object[]) objresult)[0];
			} else {
				continue;
			}
			// Each assignment goes through the base class replication with the caller's callback
			// before it is returned.
			replTagAssignment = super.replicateResultIfNeeded(callback, parentHandler, tagAssignment);
			
			// restore null values in the target
			if (replTagAssignment.getTagTarget() != null) {
				// Turns the database's null placeholders in the target back into Java nulls, so
				// callers see null for unset target fields.
				BAO.TagTarget().replaceDBNullWithNullValues(replTagAssignment.getTagTarget());
			} else {
				taggingLogger.debug("TagAssignment has no target ");
			}

			result.add(replTagAssignment);
		}
		
		
		return result;
	}

	/**
	 * Deletes every assignment whose member 3 is at or before assignmentTime; taggingConfig is not
	 * used in the filter, so this spans all configurations. With processInfo set, each assignment
	 * is reported before its delete, and a stop request breaks out before that assignment is
	 * deleted. commitOnCleanup is requested after the loop either way.
	 */
	protected void opDeleteOldTagAssignments(ManagerCallback callback, TransactionHandler parentHandler, TaggingConfigurationImpl taggingConfig, long assignmentTime, ProcessInfo processInfo) {

		Query query = new QueryImpl(8);
		Filter filter = FilterImpl.le(3, Long.valueOf(assignmentTime));
		query.setFilter(filter);

		Database database = DatabaseServiceImpl.getDatabase(parentHandler.getDBIdent());
		int counter = 0;
		QueryResult<TagAssignment> queryResult = database.executeQuery(parentHandler, query, null, 0);
		for (TagAssignment tagAssignment : queryResult) {
			if (processInfo != null) {
				counter++;
				String tagInfo = "  <"  +  tagAssignment.getTag().getName() + "-" + BAO.TagTarget().toString(tagAssignment.getTagTarget()) + ">  deleted";
				// Example: on the third assignment the detail reads 3 TagAssignment deleted.
				processInfo.setProgressDetail(Integer.toString(counter) + " TagAssignment deleted");
				processInfo.addToReport(tagInfo);
				if (processInfo.getShallStop()) {
					break;
				}
			}
			database.delete(parentHandler, tagAssignment, 0);
		}
		parentHandler.commitOnCleanup();
	}
	
	/**
	 * Uses the same filter as opDeleteOldTagAssignments but only counts, returning how many rows
	 * that delete would select at call time.
	 */
	protected int opCountOldTagAssignments(ManagerCallback callback, TransactionHandler parentHandler, TaggingConfigurationImpl taggingConfig, long assignmentTime) {

		Query query = new QueryImpl(8);
		Filter filter = FilterImpl.le(3, Long.valueOf(assignmentTime));
		query.setFilter(filter);

		Database database = DatabaseServiceImpl.getDatabase(parentHandler.getDBIdent());
		int result = database.count(parentHandler, query);
		
		return result;
	}
	
	/**
	 * Selects statistics rows of class id 21 with the same le(0, 3, ...) condition that
	 * opCountOldTagAssignmentStatistics applies. Reporting and stopping work as in
	 * opDeleteOldTagAssignments.
	 */
	protected void opDeleteOldTagAssignmentStatistics(ManagerCallback callback, TransactionHandler parentHandler, TaggingConfigurationImpl taggingConfig, long assignmentTime, ProcessInfo processInfo) {
		Query query = new QueryImpl(21);
		Filter filter = FilterImpl.le(0, 3, Long.valueOf(assignmentTime));
		query.setFilter(filter);
		int counter = 0;
		Database database = DatabaseServiceImpl.getDatabase(parentHandler.getDBIdent());
		QueryResult<TagAssignmentStatistics> queryResult = database.executeQuery(parentHandler, query, null, 0);
		for (TagAssignmentStatistics tagAssignmentStat : queryResult) {
			TagAssignment tagAssignment = tagAssignmentStat.getTagAssignment();
			if (processInfo != null) {
				counter++;
				String tagInfo = "  <"  +  tagAssignment.getTag().getName() + "-" + BAO.TagTarget().toString(tagAssignment.getTagTarget()) + ">  deleted";
				processInfo.setProgressDetail(Integer.toString(counter) + " TagAssignmentStatistics deleted");
				processInfo.addToReport(tagInfo);
				if (processInfo.getShallStop()) {
					break;
				}
			}
			// Removes the row from its assignment's statistics collection before deleting it,
			// keeping the loaded assignment in step with the database.
			tagAssignment.tagAssignmentStatisticsRemove(tagAssignmentStat);
			database.delete(parentHandler, tagAssignmentStat, 0);
		}
		parentHandler.commitOnCleanup();
	}
	
	/**
	 * Counts for each class id in ALLOWED_CLASS_IDS_OF_TAGASSIGNMENT_STATISTICS and adds the
	 * counts up. For example, counts of 4 and 6 for two ids give 10, and an empty id list gives 0.
	 */
	protected int opCountOldTagAssignmentStatistics(ManagerCallback callback, TransactionHandler parentHandler, TaggingConfigurationImpl taggingConfig, long assignmentTime) {
		int result = 0;
		for (int daoClassId : TargetIndexImpl.ALLOWED_CLASS_IDS_OF_TAGASSIGNMENT_STATISTICS) {
			Query query = new QueryImpl(daoClassId);
			Filter filter = FilterImpl.le(0, 3, Long.valueOf(assignmentTime));
			query.setFilter(filter);
			Database database = DatabaseServiceImpl.getDatabase(parentHandler.getDBIdent());
			result += database.count(parentHandler, query);
		}
		return result;
	}
	
	/**
	 * Matches assignments by target through Field(8). A condition is added for each of type,
	 * project, owner, variant and guid only when it is non-null, while owner type is a primitive
	 * and is always included. For example, a target with only its type set yields two conditions,
	 * type and owner type, so unset fields widen the match.
	 */
	private Filter getTagTargetNavigateFilterWithOptionalValues(TagTarget tagTarget) {
		List<Filter> filters = new ArrayList<Filter>();

		if (tagTarget.getType() != null) {
			Filter filter = FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(0) }), tagTarget.getType());
			filters.add(filter);
		}

		if (tagTarget.getProject() != null) {
			Filter filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(1) }), tagTarget.getProject());
			filters.add(filter);
		}
			
		if (tagTarget.getOwner() != null) {
			Filter filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(2) }), tagTarget.getOwner());
			filters.add(filter);
		}
			if (tagTarget.getVariant() != null) {
			Filter filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(5) }), tagTarget.getVariant());
			filters.add(filter);
		}
			if (tagTarget.getGuid() != null) {
			Filter filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(4) }), tagTarget.getGuid());
			filters.add(filter);
		}
			Filter filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(3) }), Integer.valueOf(tagTarget.getOwnerType()));
		filters.add(filter);

		Filter result = FilterImpl.and(filters.toArray(new FilterImpl[filters.size()]));
		return result;
	}
	
	/**
	 * Same optional-value matching as getTagTargetNavigateFilterWithOptionalValues, but every path
	 * starts with Field(0) because it is evaluated from a statistics row rather than from an
	 * assignment.
	 */
	private Filter getTagTargetFilterNavigateFromTagAssignmentStatisticsWithOptionalValues(TagTarget tagTarget) {
		List<Filter> filters = new ArrayList<Filter>();

		if (tagTarget.getType() != null) {
			Filter filter = FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(0), new Field(8), new Field(0)}), tagTarget.getType());
			filters.add(filter);
		}

		if (tagTarget.getProject() != null) {
			Filter filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(0), new Field(8), new Field(1)}), tagTarget.getProject());
			filters.add(filter);
		}
			
		if (tagTarget.getOwner() != null) {
			Filter filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(0), new Field(8), new Field(2)}), tagTarget.getOwner());
			filters.add(filter);
		}
		
		if (tagTarget.getVariant() != null) {
			Filter filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(0), new Field(8), new Field(5)}), tagTarget.getVariant());
			filters.add(filter);
		}
		
		if (tagTarget.getGuid() != null) {
			Filter filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(0), new Field(8), new Field(4)}), tagTarget.getGuid());
			filters.add(filter);
		}
		
		Filter filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(0), new Field(8), new Field(3) }), Integer.valueOf(tagTarget.getOwnerType()));
		filters.add(filter);

		Filter result = FilterImpl.and(filters.toArray(new FilterImpl[filters.size()]));
		return result;
	}
	
	/**
	 * Exact match used by find and delete: null values are compared as given rather than skipped.
	 * CONTENT targets get type, project, owner and variant conditions, and CONTENT_SNIPPET targets
	 * get type, guid and variant. Any other kind leaves the result null.
	 */
	private Filter getTagTargetNavigateFilter(TagTarget tagTarget) {
		Filter result = null;

			switch (BAO.TagTarget().getType(tagTarget)) {
			case CONTENT:
				List<Filter> filters = new ArrayList<Filter>();
				Filter filter = FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(0) }), tagTarget.getType());
				filters.add(filter);
				
				filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(1) }), tagTarget.getProject());
				filters.add(filter);
				
				filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(2) }), tagTarget.getOwner());
				filters.add(filter);
				filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(5) }), tagTarget.getVariant());
				filters.add(filter);
				filter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(3) }), Integer.valueOf(tagTarget.getOwnerType()));

				result = FilterImpl.and(filters.toArray(new FilterImpl[filters.size()]));
				break;
			case CONTENT_SNIPPET:
				List<Filter> tagFilters = new ArrayList<Filter>();
				Filter tagFilter = FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(0) }), tagTarget.getType());
				tagFilters.add(tagFilter);
				
				tagFilter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(4) }), tagTarget.getGuid());
				tagFilters.add(tagFilter);
				
				tagFilter =  FilterImpl.op(7, new Navigate(new FieldRef[] { new Field(8), new Field(5) }), tagTarget.getVariant());
				tagFilters.add(tagFilter);
				
				result = FilterImpl.and(tagFilters.toArray(new FilterImpl[tagFilters.size()]));
				break;
			}
		return result;
	}
	
	/**
	 * Matches target rows on their own members, without navigation. CONTENT compares project,
	 * owner, variant, owner type and type; CONTENT_SNIPPET compares guid, variant and type; other
	 * kinds give null.
	 */
	private Filter getTagTargetFilter(TagTarget tagTarget) {
		Filter result = null;

		switch (BAO.TagTarget().getType(tagTarget)) {
		case CONTENT:
			Filter filters[] = new Filter[] {
					FilterImpl.eq(1, tagTarget.getProject()),
					FilterImpl.eq(2, tagTarget.getOwner()),
					FilterImpl.eq(5, tagTarget.getVariant()),
					FilterImpl.eq(3, Integer.valueOf(tagTarget.getOwnerType())),
					FilterImpl.eq(0, tagTarget.getType())
			};
			
			result = FilterImpl.and(filters);
			break;
		case CONTENT_SNIPPET:
			
			result = FilterImpl.and( new Filter[] {
					FilterImpl.eq(4, tagTarget.getGuid()),
					FilterImpl.eq(5, tagTarget.getVariant()),
					FilterImpl.eq(0, tagTarget.getType())  
			});
			break;
		}
		return result;
	}

	
	/**
	 * Builds the lock URN of a tag assignment from the tag URN, the uniqueness value and the target URN.
	 */
	public TagAssignmentURN getTagAssignmentURN(String projectId, String tagName, TagTarget tagTarget, String uniquenessExprValue) {
		// Joins the tag URN, the uniqueness value and the target URN id with colons, and Java
		// string concatenation writes a null uniqueness value as the text null. For example, tag
		// URN X, no uniqueness value and target id T give X:null:T. Insert and delete must derive
		// the same string for the same assignment so their locks collide.
		TagManagerImpl tagManager = (TagManagerImpl) ManagerFactory.getTagManager();
		TagTargetManagerImpl tagTargetManager = (TagTargetManagerImpl) ManagerFactory.getTagTargetManager();
		
		TagAssignmentURN result = new TagAssignmentURN(tagManager.getURN(projectId, tagName)  + ":" + uniquenessExprValue + ":" + tagTargetManager.getURN(tagTarget).getId()); 
		
		return result;
	}
	
	/**
	 * Returns null for every ObjectQuery.
	 */
	@Override
	protected Filter createFilter(ObjectQuery query) {
		return null;
	}

	@Override
	protected TagAssignmentOid createOid(DBIdent dbIdent, TagAssignment dao) {
		return TagAssignmentOid.newInstance(dbIdent, dao);
	}

	/**
	 * The same class id that this file's direct assignment queries pass to new QueryImpl(8).
	 */
	protected int getDaoClassId() {
		return 8;
	}

	protected ManagerEnum getManagerId() {
		return ManagerEnum.TAG_ASSIGNMENT_MANAGER;
	}
	
	/**
	 * Paging uses member 3, the same member filtered by the age-based delete and count ops.
	 */
	protected FieldRef getMemberIdForPaging() {
		return new Field(3);
	}

	/**
	 * No offset is derived from an oid.
	 */
	@Override
	protected Object getOffset(TagAssignmentOid oid) {
		return null;
	}
	

	/**
	 * Keeps the Throwable passed to afterOperation so a caller can fetch it later, and each call
	 * overwrites the previous one. A Throwable that is not an Exception makes the cast throw
	 * ClassCastException.
	 */
	@RevisionInfo(revision = "$Revision: 68910 $", name = "$Name: 16.0.0.687_201612052302 $")
	static class ExceptionHandlerCallback extends ManagerCallbackAdapter {
		private Exception e;

		public void afterOperation(Throwable ex) {
			this.e = (Exception) ex;
		}

		public Exception getException() {
			return this.e;
		}
	}

}
