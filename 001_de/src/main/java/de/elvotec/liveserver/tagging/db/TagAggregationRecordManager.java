/*
 * Declares the operations on tag aggregation data: triggering aggregation rules, reading records
 * and aggregations by a TagAggregationRecordFilter, consolidating assignments, and updating,
 * increasing and deleting records and aggregations. Every method takes the database as a DBIdent,
 * the caller's TransactionHandler and a ManagerCallback, so each call gets the transaction handler
 * of its caller.
 */
package de.elvotec.liveserver.tagging.db;

import de.elvotec.db.access.manager.ManagerCallback;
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
import de.elvotec.liveserver.tagging.impl.TimePattern;
import de.elvotec.util.Requestor;

import java.util.List;

/**
 * Keeps the aggregations (counts per tag, target and time period) of tag assignments.
 */
public interface TagAggregationRecordManager {

    /**
     * Takes the outcome of adding an assignment as an AddTagAssignmentResult, together with the
     * project, configuration, tag name, requesting session and target.
     */
    void triggerAggregationRules( DBIdent dbIdent, TransactionHandler parentHandler, String project, TaggingConfiguration taggingConfiguration, String tagName, Requestor session, TagTarget target, TaggingConstants.AddTagAssignmentResult addAssignmentResult, ManagerCallback callback);

    /**
     * Returns the single records that match the filter, while readAggregations returns
     * TagAggregation values for a filter of the same type.
     */
    List<TagAggregationRecord> readAggregationRecords( DBIdent dbIdent, TransactionHandler parentHandler, TagAggregationRecordFilter filter, ManagerCallback callback);

    List<TagAggregation> readAggregations( DBIdent dbIdent, TransactionHandler parentHandler, TagAggregationRecordFilter filter, ManagerCallback callback);

    /**
     * Takes one filter for assignments and one for targets, a sort order and the two flags
     * consolidateTarget and multicount, and returns TagAggregationRecord values.
     */
    List<TagAggregationRecord> consolidateAssignments( DBIdent dbIdent, TransactionHandler parentHandler, String project, TaggingConfiguration taggingConfiguration, FilterImpl assignmentFilter, TagTargetFilterData targetFilter, TagAggregationRecordFilter.SortInfo sortedBy, boolean consolidateTarget, boolean multicount, ManagerCallback callback);

    void deleteAggregation( DBIdent dbIdent, TransactionHandler parentHandler, TagAggregation aggregation, ManagerCallback callback);

    void deleteAggregationRecord( DBIdent dbIdent, TransactionHandler parentHandler, TagAggregationRecord record, ManagerCallback callback);

    /**
     * Deletes all records matching the filter, whereas deleteAggregationRecord deletes one given
     * record.
     */
    void deleteAggregationRecords( DBIdent dbIdent, TransactionHandler parentHandler, TagAggregationRecordFilter filter, ManagerCallback callback);

    void updateAggregationRecord( DBIdent dbIdent, TransactionHandler parentHandler, TagAggregationRecord record, ManagerCallback callback);

    /**
     * Takes everything one increase needs: the rule, tag, target, qualifying value, time pattern,
     * step and weight.
     */
    void increaseAggregationRecord( DBIdent dbIdent, TransactionHandler parentHandler, String project, TaggingConfiguration taggingConfiguration, TagAggregationRule rule, Tag tag, TagTarget target, String qualifyingValue, TimePattern timePattern, int step, int weight, ManagerCallback callback);
}
