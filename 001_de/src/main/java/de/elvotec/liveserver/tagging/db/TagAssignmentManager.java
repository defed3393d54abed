/*
 * Declares the database operations on tag assignments: paging through assignment identities,
 * inserting, finding, listing, deleting and counting assignments, and reading the tags assigned to
 * a target. Paging starts with list, and each later page comes from passing the previous Page to
 * pageDown. Every method except getTagAssignmentURN takes a parent TransactionHandler and a
 * ManagerCallback. All of these except pageDown also take a DBIdent naming the database.
 */
package de.elvotec.liveserver.tagging.db;

import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.Page;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAggregation;
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagAssignmentURN;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.dbaccess.tagging.TagTargetURN;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.tagging.TaggingConstants;
import de.elvotec.liveserver.tagging.TaggingConstants.AddTagAssignmentResult;
import de.elvotec.liveserver.tagging.impl.ResultChunk;
import de.elvotec.liveserver.tagging.impl.TagAggregationRecordFilter;
import de.elvotec.liveserver.tagging.impl.TagAggregationRule;
import de.elvotec.liveserver.tagging.impl.TagInfo;
import de.elvotec.liveserver.tagging.impl.TagTargetFilterData;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.tagging.impl.db.TagAssignmentOid;
import de.elvotec.liveserver.tagging.impl.TimePattern;
import de.elvotec.util.Requestor;

import java.util.List;

/**
 * Reads and writes the tag assignments of the tagging database.
 */
public interface TagAssignmentManager {

    /**
     * @return the first page of the identities of the assignments the filter (null: all) selects
     */
    Page<TagAssignmentOid> list(DBIdent dbIdent, TransactionHandler parentHandler, Filter filter, int pageSize, ManagerCallback callback);

    /**
     * @return the next page
     */
    Page<TagAssignmentOid> pageDown(TransactionHandler parentHandler, Page<TagAssignmentOid> page, ManagerCallback callback);

    /**
     * Receives the tag by name and its target separately from the assignment, together with the
     * request parameters, the requesting session and the tagging configuration; the outcome is
     * reported as a TaggingConstants.AddTagAssignmentResult value.
     */
    AddTagAssignmentResult insertTagAssignment(DBIdent dbIdent, TransactionHandler parentHandler, TagAssignment tagAssignment, String tagName, TagTarget tagTarget, ParameterHandler requestParams, Requestor session, TaggingConfiguration taggingConfiguration, boolean forceUpdate, boolean updateStatistics, ManagerCallback callback);

    /**
     * Looks an assignment up by tag name, target and uniqueness expression value, the same values
     * that getTagAssignmentURN takes besides the project id.
     */
    TagAssignment findTagAssignment(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, TagTarget tagTarget, String uniquenessExprValue, ManagerCallback callback);

    /**
     * Selects the assignments of one tag, narrowed by a statistics filter and by target filter
     * data, read against the given tagging configuration.
     */
    List<TagAssignment> findTagAssignmentsByTagName(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, Filter tagAssignmentStatisticsFilter, TagTargetFilterData filterData, TaggingConfiguration taggingConfig, ManagerCallback callback);

    /**
     * The cutoff is the long timeStamp; a ProcessInfo is passed along for the run.
     */
    void deleteOldTagAssignments(DBIdent dbIdent, TransactionHandler parentHandler, TaggingConfiguration taggingConfig, long timeStamp, ProcessInfo processInfo, ManagerCallback callback);

    /**
     * Has the same parameters as deleteOldTagAssignments, applied to the assignment statistics.
     */
    void deleteOldTagAssignmentStatistics(DBIdent dbIdent, TransactionHandler parentHandler, TaggingConfiguration taggingConfig, long timeStamp, ProcessInfo processInfo, ManagerCallback callback);

    /**
     * Takes the same configuration and timeStamp as deleteOldTagAssignments but no ProcessInfo, so
     * a count can be made with the arguments a later delete will use.
     */
    int countOldTagAssignments(DBIdent dbIdent, TransactionHandler parentHandler, TaggingConfiguration taggingConfig, long timeStamp, ManagerCallback callback);

    /**
     * Counterpart of countOldTagAssignments for the statistics, matching
     * deleteOldTagAssignmentStatistics.
     */
    int countOldTagAssignmentStatistics(DBIdent dbIdent, TransactionHandler parentHandler, TaggingConfiguration taggingConfig, long timeStamp, ManagerCallback callback);

    /**
     * Identifies the assignment by the assigning user in addition to the tag name, target and
     * uniqueness value that findTagAssignment uses.
     */
    void deleteTagAssignment(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, String assigningUser, TagTarget tagTarget, String uniquenessValue, ManagerCallback callback);

    /**
     * Returns TagInfo entries for one target, taking the same statistics filter and filter data
     * parameters as findTagAssignmentsByTagName.
     */
    List<TagInfo> getAssignedTags(DBIdent dbIdent, TransactionHandler parentHandler, TagTarget tagTarget, TaggingConfiguration taggingConfig, Filter tagAssignmentStatisticsFilter, TagTargetFilterData filterData, ManagerCallback callback);

    TagAssignmentURN getTagAssignmentURN(String projectId, String tagName, TagTarget tagTarget, String uniquenessExprValue);
}
