/*
 * Stores, looks up, deletes and pages tag targets kept under DAO class id 37. Each public method
 * packs its arguments into an Object array with an operation id and passes it to the base
 * manager's transactionalOp, which comes back through delegateOp; that method unpacks the array by
 * position and calls the matching op method. Ids it does not handle go to the superclass. Project,
 * owner, guid and variant pass through ManagerUtils.getNonEmptyString before they are stored,
 * matched or used for a lock. replicateResultIfNeeded turns a "#null" value back into null on
 * results, and each delete path removes dependent records before the target itself.
 */
package de.elvotec.liveserver.tagging.impl.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.ManagerEnum;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.ManagerImpl;
import de.elvotec.db.access.manager.ManagerUtils;
import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.db.access.manager.ObjectQuery;
import de.elvotec.dbaccess.helper.DAO;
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
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.dbaccess.tagging.TagTargetURN;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.tagging.TaggingConstants;
import de.elvotec.liveserver.tagging.db.TagAssignmentManager;
import de.elvotec.liveserver.tagging.db.TagTargetManager;
import de.elvotec.liveserver.tagging.impl.ResultChunk;
import de.elvotec.liveserver.tagging.impl.TagTargetFilterData;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurationImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jdo.JDOHelper;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TagTargetManagerImpl extends ManagerImpl<ObjectIdentityImpl<TagTarget>, TagTarget> implements TagTargetManager {

    /**
     * These ids share one switch in delegateOp with the literal ids 1 and 4 used for insert and
     * delete, so each value must stay distinct from those.
     */
    private static final int OP_FIND_BY_UNIQUE_ID           = 7;
    private static final int OP_GET_TAG_TARGETS             = 8;
    private static final int OP_DELETE_REFERENTIAL          = 9;

    public void insertTagTarget(DBIdent dbIdent, TransactionHandler parentHandler, TagTarget tagTarget, boolean withLocking, ManagerCallback callback) {
        // withLocking is autoboxed into the parameter array and unboxed again as a Boolean in
        // delegateOp.
        transactionalOp(callback, dbIdent, parentHandler, 1, new Object[]{tagTarget, withLocking});
    }

    @Override
    public TagTarget readTagTarget(DBIdent dbIdent, TransactionHandler parentHandler, TagTarget tagTarget, ManagerCallback callback) {
        // The generic result type is inferred from the assignment, so the value opFindByUniqueId
        // returns comes back through transactionalOp without an explicit cast here.
        TagTarget result = transactionalOp(callback, dbIdent, parentHandler, OP_FIND_BY_UNIQUE_ID, new Object[]{tagTarget});
        return result;
    }
    
    public void deleteTagTarget(DBIdent dbIdent, TransactionHandler parentHandler, TagTarget tagTarget, ManagerCallback callback) {
        transactionalOp(callback, dbIdent, parentHandler, 4, new Object[] { tagTarget });
    }

    public void deleteTagTargetReferential(DBIdent dbIdent, TransactionHandler parentHandler, TagTarget tagTarget, ManagerCallback callback) {
        transactionalOp(callback, dbIdent, parentHandler, OP_DELETE_REFERENTIAL, new Object[]{tagTarget});
    }

    public ResultChunk<TagTarget> getTagTargets(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, Filter tagAssignmentStatisticsFilter, TagTargetFilterData filterData, TaggingConfiguration taggingConfig, int chunkNo, int chunkSize, ManagerCallback callback) {
        // The array order must match the indexes read in the OP_GET_TAG_TARGETS case. That case
        // also casts the filter to FilterImpl and the configuration to TaggingConfigurationImpl,
        // so other implementations fail there with a ClassCastException.
        ResultChunk<TagTarget> result = transactionalOp(callback, dbIdent, parentHandler, OP_GET_TAG_TARGETS,
                new Object[]{tagName, tagAssignmentStatisticsFilter, filterData, taggingConfig, chunkNo, chunkSize});
        return result;
    }

    @Override
    protected <T> T delegateOp(ManagerCallback callback, TransactionHandler parentHandler, int opId, Object[] params) {
        Object result = null;
        switch (opId) {
            case 1:
                // Unboxing the Boolean parameter throws a NullPointerException if the array holds
                // null at index 1.
                opInsertTagTarget(callback, parentHandler, (TagTarget)params[0], (Boolean)params[1]);
                break;
            case 4:
                opDelete(callback, parentHandler, (TagTarget)params[0]);
                break;
            case OP_FIND_BY_UNIQUE_ID:
                result = opFindByUniqueId(callback, parentHandler, (TagTarget) params[0]);
                break;
            case OP_DELETE_REFERENTIAL:
                opDeleteReferential(callback, parentHandler, (TagTarget) params[0]);
                break;
            case OP_GET_TAG_TARGETS:
                result = opGetTagTargets(callback, parentHandler, (String) params[0], (FilterImpl)params[1], (TagTargetFilterData) params[2],
                        (TaggingConfigurationImpl)params[3], (Integer) params[4], (Integer) params[5]);
                break;
            default:
                super.delegateOp(callback, parentHandler, opId, params);
                break;
        }

        // Unchecked cast to the caller's type; operations that return nothing leave result as
        // null.
        return (T)result;
    }

    protected void opInsertTagTarget(ManagerCallback callback, TransactionHandler parentHandler, TagTarget tagTarget, boolean withLocking) {
        // The caller's object is normalized in place, so the stored row, the URN used for the lock
        // and later lookups all see the same four field values.
        tagTarget.setProject(ManagerUtils.getNonEmptyString(tagTarget.getProject()));
        tagTarget.setOwner(ManagerUtils.getNonEmptyString(tagTarget.getOwner()));
        tagTarget.setGuid(ManagerUtils.getNonEmptyString(tagTarget.getGuid()));
        tagTarget.setVariant(ManagerUtils.getNonEmptyString(tagTarget.getVariant()));
        
        if (withLocking) {
            // The lock is taken on the URN before makePersistent, so it covers the whole insert
            // within this transaction.
            parentHandler.lock(getURN(tagTarget));
        }

        Database database = DatabaseServiceImpl.getDatabase(parentHandler.getDBIdent());
        database.makePersistent(parentHandler, tagTarget, 0);

        parentHandler.commitOnCleanup();
        // This handler returns false for every Throwable, so no exception raised in this
        // transaction is logged through it.
        parentHandler.setExceptionLogHandler(new TransactionHandler.ExceptionLogHandler() {
            public boolean shouldLog(Throwable ex) {
                return false;
            }
        });
    }

    /**
     * Matches on project, variant, type, owner type and guid, plus the owner in the cases below.
     * For a content snippet with an empty owner, only those five conditions apply, so a target
     * with any owner can match.
     */
    protected TagTarget opFindByUniqueId(ManagerCallback callback, TransactionHandler parentHandler, TagTarget tagTarget) {
        Query query = new QueryImpl(37);
        List<Filter> filters = new ArrayList<Filter>();
        filters.add(FilterImpl.eq(1, ManagerUtils.getNonEmptyString(tagTarget.getProject())));
        filters.add(FilterImpl.eq(5, ManagerUtils.getNonEmptyString(tagTarget.getVariant())));
        filters.add(FilterImpl.eq(0, tagTarget.getType()));
        filters.add(FilterImpl.eq(3, tagTarget.getOwnerType()));
        filters.add(FilterImpl.eq(4, ManagerUtils.getNonEmptyString(tagTarget.getGuid())));

        // content snippets are matched by owner only if one is given
        String type = tagTarget.getType();
        if (TaggingConstants.TagTargetType.CONTENT_SNIPPET.toString().equals(type)) {
            if (!BasicStringTool.isEmptyString(tagTarget.getOwner())) {
                filters.add(FilterImpl.eq(2, ManagerUtils.getNonEmptyString(tagTarget.getOwner())));
            }
        } else {
            filters.add(FilterImpl.eq(2, ManagerUtils.getNonEmptyString(tagTarget.getOwner())));
        }
        Filter filter = FilterImpl.and(filters.toArray(new FilterImpl[filters.size()]));
        query.setFilter(filter);

        Database database = DatabaseServiceImpl.getDatabase(parentHandler.getDBIdent());
        // Only the first matching row is returned, even if several match the filter.
        TagTarget result = (TagTarget) database.getFirst(parentHandler, query, null, 0);
        return result;
    }

    @Override
    protected <T> T replicateResultIfNeeded(ManagerCallback callback, TransactionHandler parentHandler, T dao) {
        Object result = super.replicateResultIfNeeded(callback, parentHandler, dao);

        // The "#null" values are mapped back only when this handler started a transaction and the
        // result is a TagTarget; any other result passes through unchanged.
        if (parentHandler.hasStartedTransaction() && (result instanceof TagTarget)) {
            TagTarget tagTarget = (TagTarget) result;
            if ("#null".equals(tagTarget.getProject())) {
                tagTarget.setProject(null);
            }
            if ("#null".equals(tagTarget.getOwner())) {
                tagTarget.setOwner(null);
            }
            if ("#null".equals(tagTarget.getGuid())) {
                tagTarget.setGuid(null);
            }
            if ("#null".equals(tagTarget.getVariant())) {
                tagTarget.setVariant(null);
            }
            result = tagTarget;
        }

        return (T)result;
    }

    protected void opDelete(ManagerCallback callback, TransactionHandler parentHandler, TagTarget dao) {
        DBIdent dbIdent = parentHandler.getDBIdent();

        // The lock on the URN is taken before the lookup, so the row read and then deleted is the
        // one guarded in this transaction.
        parentHandler.lock(getURN(dao));
        Database database = DatabaseServiceImpl.getDatabase(dbIdent);
        // Deletion works on the stored row found by identity, not on the caller's object. If no
        // row matches, nothing is deleted, but commitOnCleanup is still set.
        TagTarget dbTagTarget = opFindByUniqueId(null, parentHandler, dao);
        if (dbTagTarget != null) {
            Query query = new QueryImpl(16);
            // Selects the aggregation records whose field 4 relates to the stored target through
            // operator 7; these are deleted before the target itself.
            Filter filter = FilterImpl.op(7, new Field(4), dbTagTarget);
            query.setFilter(filter);
            QueryResult<TagAggregationRecord> queryResult = database.executeQuery(parentHandler, query, null, 0);
            for (TagAggregationRecord record : queryResult) {
                database.delete(parentHandler, record, 0);
            }
            database.delete(parentHandler, dbTagTarget, 0);
        }
        parentHandler.commitOnCleanup();
    }

    /**
     * Works in two passes. The first splits this owner's targets into those to delete and those
     * that are only flagged as deleted. The second removes each chosen target together with other
     * owners' targets that share its guid, deleting tag assignments before each target.
     */
    protected void opDeleteReferential(ManagerCallback callback, TransactionHandler parentHandler, TagTarget dao) {
        List<TagTarget> toDelete = new ArrayList<TagTarget>();
        DBIdent dbIdent = parentHandler.getDBIdent();
        Database database = DatabaseServiceImpl.getDatabase(dbIdent);

        Query snippetFilter = new QueryImpl(37);
        // Parameterised query for targets with field 6 false, a different owner and a guid given
        // at execution time.
        snippetFilter.setFilter(FilterImpl.and(
                FilterImpl.eq(6, Boolean.FALSE),
                FilterImpl.ne(2, dao.getOwner()),
                FilterImpl.eq(4, FilterImpl.param(String.class))
        ));
        Query targetFilter = new QueryImpl(37);
        targetFilter.setFilter(FilterImpl.eq(2, dao.getOwner()));

        QueryResult<TagTarget> candidates = database.executeQuery(parentHandler, targetFilter, (DAO)null, 0);
        for (TagTarget candidate : candidates) {
            // A target whose guid is "#null" is deleted without checking for other owners.
            if ("#null".equals(candidate.getGuid())) {
                toDelete.add(candidate);
                continue;
            }

            QueryResult<TagTarget> snippetWithOtherOwner = database.executeQuery(parentHandler, snippetFilter, new Object[]{candidate.getGuid()},0);

            // still referenced by another owner: only mark as deleted
            if (snippetWithOtherOwner.hasNext()) {
                // A target whose guid is also used by another owner with field 6 false is kept and
                // only flagged.
                candidate.setTargetDeleted(true);
            } else {
                toDelete.add(candidate);
            }
        }

        snippetFilter = new QueryImpl(37);
        // Unlike the first query, this one has no field 6 condition. Candidates only reach
        // toDelete when no other-owner match with field 6 false exists, so this query now finds
        // the other-owner targets the first one left out.
        snippetFilter.setFilter(FilterImpl.and(
                FilterImpl.eq(4, FilterImpl.param(String.class)),
                FilterImpl.ne(2, dao.getOwner())
        ));
        TagAssignmentManager assignManager = ManagerFactory.getTagAssignmentManager();
        for (TagTarget target : toDelete) {
            if (!"#null".equals(target.getGuid())) {
                QueryResult<TagTarget> snippets = database.executeQuery(parentHandler, snippetFilter, new Object[]{target.getGuid()}, 0);
                for (TagTarget snippetTarget : snippets) {
                    assignManager.deleteTagAssignment(dbIdent, parentHandler, null, null, snippetTarget, null, callback);
                    database.delete(parentHandler, snippetTarget, 0);
                }
            }
            // Skips targets that JDO already reports as deleted in this transaction, so the same
            // object is not deleted twice.
            if (!JDOHelper.isDeleted(target)) {
                assignManager.deleteTagAssignment(dbIdent, parentHandler, null, null, target, null, callback);
                database.delete(parentHandler, target, 0);
            }
        }
        parentHandler.commitOnCleanup();
    }

    protected ResultChunk<TagTarget> opGetTagTargets(ManagerCallback callback, TransactionHandler parentHandler, String tagName,
            Filter tagAssignmentStatisticsFilter, TagTargetFilterData filterData, TaggingConfigurationImpl taggingConfig, int chunkNo, int chunkSize) {
        List<TagTarget> result = new ArrayList<TagTarget>();
        TagAssignmentManager tagAssignmentManager = ManagerFactory.getTagAssignmentManager();
        List<TagAssignment> tagAssignments = tagAssignmentManager.findTagAssignmentsByTagName(parentHandler.getDBIdent(), parentHandler, tagName, tagAssignmentStatisticsFilter, filterData, taggingConfig, null);
        if (tagAssignments != null) {
            // Duplicate targets from several assignments are dropped through the set, which relies
            // on TagTarget's equals and hashCode; the list keeps first-seen order.
            Set<TagTarget> resultSet = new HashSet<TagTarget>();
            for (TagAssignment tagAssignment : tagAssignments) {
                TagTarget currentTagTarget = replicateResultIfNeeded(callback, parentHandler, tagAssignment.getTagTarget());
                if (!resultSet.contains(currentTagTarget)) {
                    result.add(replicateResultIfNeeded(callback, parentHandler, tagAssignment.getTagTarget()));
                    resultSet.add(replicateResultIfNeeded(callback, parentHandler, tagAssignment.getTagTarget()));
                }
            }
        }
        // hits is the number of distinct targets before slicing, so it stays the full total even
        // when only one chunk is returned.
        int hits = result.size();
        // A chunkSize of 0 skips paging: one chunk holding all results, or zero chunks if there
        // are none.
        int chunkCount = result.isEmpty() ? 0 : 1;
        if (!result.isEmpty() && chunkSize != 0) {
            // Ceiling division. For example, 25 results with chunkSize 10 give 25 / 10 = 2, and
            // the remainder of 5 makes it 3 chunks.
            chunkCount = result.size() / chunkSize;
            if (result.size() % chunkSize != 0) {
                chunkCount = chunkCount + 1;
            }
            // A chunk number past the end is clamped to the last chunk. For example, chunkNo 5 out
            // of 3 chunks becomes 2.
            chunkNo = chunkNo > chunkCount - 1 ? chunkCount - 1 : chunkNo;
            ArrayList<TagTarget> newResult = new ArrayList<TagTarget>();
            for (int i = 0; i < chunkSize; i++) {
                int currentNo = (chunkNo * chunkSize) + i;
                newResult.add(result.get(currentNo));
                // Stops at the last element, so a short final chunk ends early. For example, chunk
                // 2 of 25 results takes indexes 20 to 24 and stops at 24.
                if (currentNo == result.size() - 1) {
                    break;
                }
            }
            result = newResult;
        }
        // The two -1 arguments fill ResultChunk slots that this paging does not compute.
        ResultChunk<TagTarget> resultChunk = new ResultChunk<TagTarget>(result, chunkNo, chunkCount, -1, -1, hits);
        return resultChunk;
    }

    public TagTargetURN getURN(TagTarget tagTarget)  {
        String project = ManagerUtils.getNonEmptyString(tagTarget.getProject());
        String owner = ManagerUtils.getNonEmptyString(tagTarget.getOwner());
        String guid = ManagerUtils.getNonEmptyString(tagTarget.getGuid());
        String variant = ManagerUtils.getNonEmptyString(tagTarget.getVariant());

        // The URN joins six parts with colons in this order: project, owner, guid, variant, type
        // and owner type. Two targets that agree on all six map to the same lock.
        TagTargetURN result = new TagTargetURN(project + ":" + owner + ":" + guid + ":" + variant + ":" + tagTarget.getType() + ":" + tagTarget.getOwnerType());
        return result;
    }

    @Override
    protected int getDaoClassId() {
        // Same class id as the queries built in this class.
        return 37;
    }

    @Override
    protected ManagerEnum getManagerId() {
        return null;
    }

    @Override
    protected Object getOffset(ObjectIdentityImpl<TagTarget> oid) {
    	return null;
    }
    
    @Override
    protected FieldRef getMemberIdForPaging() {
        return new Field(0);
    }

    @Override
    protected Filter createFilter(ObjectQuery query) {
    	return null;
    }

    @Override
    protected ObjectIdentityImpl<TagTarget> createOid(DBIdent dbIdent, TagTarget dao) {
    	return null;
    }

}
