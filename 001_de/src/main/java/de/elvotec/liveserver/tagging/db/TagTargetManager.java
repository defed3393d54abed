/*
 * Declares the database operations on tag targets: inserting, reading and deleting a single
 * target, and reading the targets of a tag name one chunk at a time. Every method except getURN
 * takes a DBIdent, a parent TransactionHandler and a ManagerCallback.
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
 * Reads and writes the targets (contents, snippets ...) tags are assigned to.
 */
public interface TagTargetManager {

    /**
     * withLocking is chosen by the caller on each insert.
     */
    void insertTagTarget(DBIdent dbIdent, TransactionHandler parentHandler, TagTarget tagTarget, boolean withLocking, ManagerCallback callback);

    /**
     * Takes a TagTarget as the key and returns a TagTarget.
     */
    TagTarget readTagTarget(DBIdent dbIdent, TransactionHandler parentHandler, TagTarget tagTarget, ManagerCallback callback);

    void deleteTagTarget(DBIdent dbIdent, TransactionHandler parentHandler, TagTarget tagTarget, ManagerCallback callback);

    /**
     * Takes the same parameters as deleteTagTarget; the caller chooses which of the two deletes to
     * use.
     */
    void deleteTagTargetReferential(DBIdent dbIdent, TransactionHandler parentHandler, TagTarget tagTarget, ManagerCallback callback);

    /**
     * chunkNo and chunkSize pick the page; the returned ResultChunk carries the chunk number,
     * chunk count, next and previous chunk numbers (-1 for none) and the total hits.
     */
    ResultChunk<TagTarget> getTagTargets(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, Filter tagAssignmentStatisticsFilter, TagTargetFilterData filterData, TaggingConfiguration taggingConfig, int chunkNo, int chunkSize, ManagerCallback callback);

    /**
     * Takes only the target, with no database, transaction or callback.
     */
    TagTargetURN getURN(TagTarget tagTarget);
}
