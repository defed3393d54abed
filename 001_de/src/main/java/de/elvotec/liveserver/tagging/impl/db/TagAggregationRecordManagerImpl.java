/*
 * Keeps running counts and weight sums of tag assignments in aggregation records. Each record sits
 * under an aggregation for one project, tagging configuration, rule, time unit and time window.
 * Each public method packs its arguments into an Object[] with an operation id and hands it to the
 * inherited transactionalOp, which calls back into delegateOp; there the array is unpacked by
 * position and the matching private op method runs with a TransactionHandler.
 * triggerAggregationRules filters the configuration's rules against the tag, target and session
 * values, then either increments database records after locking a TagAggregationURN or, when the
 * proxy system property is not negative, increments in-memory cache entries instead. Database
 * writes request commit through commitOnCleanup, and reads hand back replicated copies rather than
 * the database instances.
 */
package de.elvotec.liveserver.tagging.impl.db;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.ManagerEnum;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.ManagerImpl;
import de.elvotec.db.access.manager.ManagerUtils;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.db.access.manager.ObjectQuery;
import de.elvotec.db.access.manager.TagIdentity;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAggregation;
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.dbaccess.tagging.TagAggregationURN;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraintExtension;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.user.AttributeValuesPermutation;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.liveserver.tagging.TaggingConstants;
import de.elvotec.liveserver.tagging.db.TagAggregationRecordManager;
import de.elvotec.liveserver.tagging.db.TagManager;
import de.elvotec.liveserver.tagging.db.TagTargetManager;
import de.elvotec.liveserver.tagging.impl.TagAggregationRecordFilter;
import de.elvotec.liveserver.tagging.impl.TagAggregationRule;
import de.elvotec.liveserver.tagging.impl.TagTargetFilterData;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurationImpl;
import de.elvotec.liveserver.tagging.impl.TimePattern;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The type arguments bind the base manager to TagAggregation objects, but the identity, filter and
 * paging hooks at the end of the class return null or 0; the operations of this class reach the
 * database through the ids handled in delegateOp.
 */
@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class TagAggregationRecordManagerImpl extends ManagerImpl<ObjectIdentityImpl<TagAggregation>, TagAggregation>
        implements TagAggregationRecordManager {
    /**
     * Shared database logger, written to when an increment attempt in increaseAggregationRecord
     * fails to get its lock.
     */
    private static Logger databaseLogger = LoggerFactory.getLogger( LoggerConstants.DATABASE );

    /**
     * Ids 7 to 15 pick the private operation in delegateOp's switch, and any other id is passed on
     * to the superclass's delegateOp. A new operation therefore needs an id outside the ones
     * listed here and a matching case in that switch.
     */
    private static final int OP_INCREASE_AGGREGATION_RECORD = 7;

    private static final int OP_TRIGGER_AGGREGATION_RULES = 8;

    private static final int OP_READ_AGGREGATION_RECORDS = 9;

    private static final int OP_DELETE_AGGREGATION_RECORDS = 10;

    private static final int OP_READ_AGGREGATION = 11;

    private static final int OP_CONSOLIDATE_ASSIGNMENTS = 12;

    private static final int OP_DELETE_AGGREGATION = 13;

    private static final int OP_DELETE_AGGREGATION_RECORD = 14;

    private static final int OP_UPDATE_AGGREGATION_RECORD = 15;

    /**
     * The TimePattern containing the information that no
     * time borders must be used.
     */
    public static final TimePattern TIMEPATTERN_OVER_ALL = new TimePattern(true, TimePattern.TimeUnit.EVER, 0);

    /**
     * The tag read here, outside the database operation, only serves to build the parameter
     * handlers. Those handlers feed both the rule constraint checks and the expansion of rule
     * attributes into qualifying values. When no rule survives the filter, nothing is written and
     * no transaction is started.
     */
    public void triggerAggregationRules(
            DBIdent dbIdent,
            TransactionHandler parentHandler,
            String project,
            TaggingConfiguration taggingConfiguration,
            String tagName,
            Requestor session,
            TagTarget target,
            TaggingConstants.AddTagAssignmentResult addAssignmentResult, ManagerCallback callback) {

        TagManager tagManager = ManagerFactory.getTagManager();
        Tag tag = tagManager.readByName(dbIdent, parentHandler, tagName, null);
        ParameterHandlerList paramHandlers = getParameterHandlers(
                ( Session ) session, tag, target
        );
        List<TagAggregationRule> filteredAggregationRules = new ArrayList<TagAggregationRule>();
        // A rule is kept when it is active and its compiled constraint, if it has one, grants read
        // against the handlers built above.
        for( TagAggregationRule rule : taggingConfiguration.getAggregationRules() ) {
            if( rule.getActive() &&
                checkConstraint( rule, paramHandlers ) ) {

                if( rule.getNoMultiCount() &&
                    addAssignmentResult == TaggingConstants.AddTagAssignmentResult.ADDED ) {
                    break;
                }

                filteredAggregationRules.add( rule );
            }
        }

        if( !filteredAggregationRules.isEmpty() ) {
            // A negative setting of the proxy system property sends the increments through a
            // database transaction. Otherwise they go to in-memory cache entries, and this method
            // opens no transaction.
            if( BasicStringTool.isNegative(
                    SysProp.getProperty( "reddot.tagging.use.proxy" )
            ) ) {

                // The element order is the contract with the OP_TRIGGER_AGGREGATION_RULES case in
                // delegateOp, which reads the entries back by index, so inserting or reordering an
                // element here needs the same change there.
                transactionalOp(
                        callback,
                        dbIdent,
                        parentHandler,
                        OP_TRIGGER_AGGREGATION_RULES,

                        new Object[] {
                                project,
                                taggingConfiguration,
                                session,
                                paramHandlers,
                                filteredAggregationRules,
                                tagName,
                                target
                        }
                );
            } else {
                // The proxy path gets the tag object read above and the caller's target as they
                // are, without reading them again inside a transaction.
                opTriggerAggregationRulesInProxy(
                        project,
                        taggingConfiguration,

                        paramHandlers,
                        filteredAggregationRules,
                        tag,
                        target
                );
            }
        }
    }

    /**
     * The unchecked cast holds because delegateOp returns the list built by
     * opReadAggregationRecords for this id; the records are replicated copies that carry their
     * database ids.
     */
    public List<TagAggregationRecord> readAggregationRecords(
            DBIdent dbIdent,
            TransactionHandler parentHandler,
            TagAggregationRecordFilter filter, ManagerCallback callback) {
        @SuppressWarnings( "unchecked" )
        List<TagAggregationRecord> result = ( List<TagAggregationRecord> ) transactionalOp(
                callback,
                dbIdent,
                parentHandler,
                OP_READ_AGGREGATION_RECORDS,

                new Object[] {
                        filter
                }
        );
        return result;
    }

    /**
     * Returns copies replicated with their identity kept, so an entry can be handed back to
     * deleteAggregation, which looks the database instance up again.
     */
    public List<TagAggregation> readAggregations(
            DBIdent dbIdent,
            TransactionHandler parentHandler,
            TagAggregationRecordFilter filter, ManagerCallback callback) {
        @SuppressWarnings( "unchecked" )
        List<TagAggregation> result = ( List<TagAggregation> ) transactionalOp(
                callback,
                dbIdent,
                parentHandler,
                OP_READ_AGGREGATION,

                new Object[] {
                        filter
                }
        );
        return result;
    }

    /**
     * Counts are computed in memory from the matching tag assignments, and nothing is written,
     * even though the work runs as a transactional operation.
     */
    public List<TagAggregationRecord> consolidateAssignments(
            DBIdent dbIdent, TransactionHandler parentHandler,
            String project, TaggingConfiguration taggingConfiguration, FilterImpl assignmentFilter,
            TagTargetFilterData targetFilter, TagAggregationRecordFilter.SortInfo sortedBy,
            boolean consolidateTarget, boolean multicount, ManagerCallback callback) {
        @SuppressWarnings( "unchecked" )
        List<TagAggregationRecord> result = ( List<TagAggregationRecord> ) transactionalOp(
                callback,
                dbIdent,
                parentHandler,
                OP_CONSOLIDATE_ASSIGNMENTS,

                new Object[] {
                        project,
                        taggingConfiguration,
                        assignmentFilter,
                        targetFilter,
                        sortedBy,
                        consolidateTarget,
                        multicount
                }
        );
        return result;
    }

    /**
     * Removes the aggregation together with every record that references it.
     */
    public void deleteAggregation(
            DBIdent dbIdent,
            TransactionHandler parentHandler,
            TagAggregation aggregation, ManagerCallback callback) {
        transactionalOp(
                callback,
                dbIdent,
                parentHandler,
                OP_DELETE_AGGREGATION,

                new Object[] {
                        aggregation
                }
        );
    }

    /**
     * A record that no longer exists in the database is ignored rather than reported.
     */
    public void deleteAggregationRecord(
            DBIdent dbIdent,
            TransactionHandler parentHandler,
            TagAggregationRecord record, ManagerCallback callback) {
        transactionalOp(
                callback,
                dbIdent,
                parentHandler,
                OP_DELETE_AGGREGATION_RECORD,

                new Object[] {
                        record
                }
        );
    }

    /**
     * When the filter names a target that the database does not hold, nothing is deleted.
     */
    public void deleteAggregationRecords(
            DBIdent dbIdent,
            TransactionHandler parentHandler,
            TagAggregationRecordFilter filter, ManagerCallback callback) {
        transactionalOp(
                callback,
                dbIdent,
                parentHandler,
                OP_DELETE_AGGREGATION_RECORDS,

                new Object[] {
                        filter
                }
        );
    }

    /**
     * Writes the record's count and weight sum and recomputes the average. When the database has
     * no row for the record, the record is created.
     */
    public void updateAggregationRecord(
            DBIdent dbIdent,
            TransactionHandler parentHandler,
            TagAggregationRecord record, ManagerCallback callback) {
        transactionalOp(
                callback,
                dbIdent,
                parentHandler,
                OP_UPDATE_AGGREGATION_RECORD,

                new Object[] {
                        record
                }
        );
    }

    @Override
    public void increaseAggregationRecord(
            DBIdent dbIdent,
            TransactionHandler parentHandler,
            String project,
            TaggingConfiguration taggingConfiguration,
            TagAggregationRule rule,
            Tag tag,
            TagTarget target,
            String qualifyingValue,
            TimePattern timePattern,
            int step,
            int weight, ManagerCallback callback) {

        // Up to three attempts are made. A LockNotGrantedException is logged and the operation is
        // tried again, and after the third failure the method returns without signalling the
        // caller. Any other exception leaves the loop at once.
        for( int retry = 0; retry < 3; retry++ ) {

            try{
                transactionalOp(
                        callback,
                        dbIdent,
                        parentHandler,
                        OP_INCREASE_AGGREGATION_RECORD,

                        new Object[] {
                                project,
                                taggingConfiguration,
                                rule,

                                tag,
                                target,
                                qualifyingValue,
                                timePattern,
                                step,
                                weight
                        }
                );

                // Leaving the loop after the first attempt that completes keeps a successful
                // increment from being applied twice.
                break;
            } catch (LockNotGrantedException ex) {
                databaseLogger.warn( "TaggingProxy.flush failed", ex );
            }
        }
    }

    /**
     * Unpacks the parameter array by the positions the public methods used when packing it.
     * Operations without a return value leave result null, and the cast to T is unchecked, so the
     * type a caller expects must match what the op returns.
     */
    @Override
    protected <T> T delegateOp(ManagerCallback callback, TransactionHandler tha, int opId, Object[] params) {
        Object result = null;

        switch (opId) {
            case OP_INCREASE_AGGREGATION_RECORD:
                // The single-increment path goes through the locking variant, which re-reads the
                // tag and target inside this transaction and locks them before touching any
                // record.
                opIncreaseAggregationRecordLock( tha,
                        ( String ) params[ 0 ],
                        (TaggingConfigurationImpl) params[1],
                        (TagAggregationRule) params[2],

                        (Tag) params[3],
                        (TagTarget) params[4],
                        (String) params[5],
                        (TimePattern) params[6],
                        (Integer) params[7],
                        (Integer) params[8]);
                break;
            case OP_TRIGGER_AGGREGATION_RULES:
                // The configuration is cast to TaggingConfigurationImpl here, as in the other
                // cases that take one, so a caller passing another implementation of
                // TaggingConfiguration gets a ClassCastException.
                opTriggerAggregationRules( tha,
                        ( String ) params[ 0 ],
                        (TaggingConfigurationImpl) params[1],
                        (ParameterHandlerList) params[3],
                        (List<TagAggregationRule>) params[4],

                        (String) params[5],
                        (TagTarget) params[6]);
                break;
            case OP_READ_AGGREGATION_RECORDS:
                result = opReadAggregationRecords( tha,
                        (TagAggregationRecordFilter) params[0]);
                break;
            case OP_DELETE_AGGREGATION_RECORDS:
                opDeleteAggregationRecords( tha,
                        (TagAggregationRecordFilter) params[0]);
                break;
            case OP_READ_AGGREGATION:
                result = opReadAggregations( tha,
                        (TagAggregationRecordFilter) params[0]);
                break;
            case OP_CONSOLIDATE_ASSIGNMENTS:
                result = opConsolidateAssignments( tha,
                        (String) params[0],
                        (TaggingConfigurationImpl) params[1],

                        (FilterImpl) params[2],
                        (TagTargetFilterData) params[3],
                        (TagAggregationRecordFilter.SortInfo) params[4],
                        (Boolean) params[5],
                        (Boolean) params[6]);
                break;
            case OP_DELETE_AGGREGATION:
                opDeleteAggregation( tha,
                        (TagAggregation) params[0]);
                break;
            case OP_DELETE_AGGREGATION_RECORD:
                opDeleteAggregationRecord( tha,
                        (TagAggregationRecord) params[0]);
                break;
            case OP_UPDATE_AGGREGATION_RECORD:
                opUpdateAggregationRecord( tha,
                        (TagAggregationRecord) params[0]);
                break;
            default:
                // Ids not handled above go to the base manager, whose result is returned
                // unchanged.
                result = super.delegateOp(callback, tha, opId, params);
                break;
        }

        return (T)result;
    }

    /**
     * Runs inside the transaction. A tag missing from the database is reported as
     * NoSuchObjectException, while a missing target is not checked and leaves non-TAG rules with a
     * null target.
     */
    private void opTriggerAggregationRules( TransactionHandler tha,
                                            String project,
                                            TaggingConfigurationImpl taggingConfiguration,

                                            ParameterHandlerList paramHandlers,
                                            List<TagAggregationRule> filteredAggregationRules,
                                            String tagName,
                                            TagTarget target ) {
        Tag databaseTag = null;
        TagTarget databaseTarget = null;
        TagManagerImpl tagManager = ( TagManagerImpl ) ManagerFactory.getTagManager();
        databaseTag = tagManager.opReadByName( null, tha, tagName );
        if( databaseTag == null ) {
            throw new NoSuchObjectException(
                    new TagIdentity( tha.getDBIdent(), tagName )
            );
        }

        TagTargetManager tagTargetManager = ManagerFactory.getTagTargetManager();
        databaseTarget = tagTargetManager.readTagTarget( null, tha, target, null);

        TagAggregationURN tagAggregationURN =
                new TagAggregationURN( databaseTag, target, taggingConfiguration );

        // Taking the lock before any increment serializes concurrent triggers for the same tag,
        // target and configuration, which the increment method requires of its callers.
        tha.lock( tagAggregationURN );

        for( TagAggregationRule rule : filteredAggregationRules ) {
            Tag tagToUse = null;
            TagTarget targetToUse = null;

            // A TAG rule counts against the tag with a null target, and every other type counts
            // against the target with a null tag, so each of a rule's records is keyed by one side
            // only.
            if( rule.getAggregationType() == TagAggregationRule.AggregationType.TAG ) {
                tagToUse = databaseTag;
            } else {
                targetToUse = databaseTarget;
            }

            // Each expression is paired with each active time pattern, and each pair gets one
            // increment of step 1 and the tag's weight. For example, three expressions and two
            // active patterns give six increments, plus the overall increment below.
            List<String> aggregationExpressions = buildAggregations( rule, paramHandlers );
            for( String aggregationExpression : aggregationExpressions ) {
                for( TimePattern timePattern : rule.getTimePatterns() ) {
                    if( timePattern.isActive() ) {
                        opIncreaseAggregationRecord(
                                tha,
                                project,
                                taggingConfiguration,
                                rule,

                                tagToUse,
                                targetToUse,
                                aggregationExpression,
                                timePattern,
                                1,
                                databaseTag.getWeight()
                        );
                    }
                }
            }
        }

        // also create a record for the weight over all
        opIncreaseAggregationRecord(
                tha,
                project,
                taggingConfiguration,
                null,

                databaseTag,
                null,
                null,
                TIMEPATTERN_OVER_ALL,
                1,
                databaseTag.getWeight()
        );

        // The overall increment above uses no rule, no target and no qualifying value with the
        // EVER pattern, so it accumulates every trigger of the tag regardless of which rules
        // matched. Commit is only requested here.
        tha.commitOnCleanup();
    }

    /**
     * Builds the CONTEXT parameters that rule attributes and constraints can refer to. Under
     * "tag." keys it stores the tag's name, author, description, weight (as a string) and rubric
     * names. Under "target." keys it stores the target's guid, owner, type, variant and project.
     */
    private ParameterHandler createContextData(Tag databaseTag, TagTarget target) {
        ParameterHandler result = new MapParameterHandler();

        result.setParameter( "tag.name", databaseTag.getName() );
        result.setParameter( "tag.author", databaseTag.getAuthor() );
        result.setParameter( "tag.description", databaseTag.getDescription() );
        result.setParameter( "tag.weight", Integer.toString( databaseTag.getWeight() ) );

        // The array is sized from rubricsSize, so the iterator is expected to yield exactly that
        // many rubrics.
        String[] rubrics = new String[ databaseTag.rubricsSize() ];
        int pos = 0;
        Iterator<Tag> rubricIter = databaseTag.rubricsIterator();
        while( rubricIter.hasNext() ) {
            Tag rubric = rubricIter.next();
            rubrics[ pos++ ] = rubric.getName();
        }
        result.setParameter( "tag.rubrics", rubrics );

        result.setParameter( "target.guid", target.getGuid() );
        result.setParameter( "target.owner", target.getOwner() );
        result.setParameter( "target.type", target.getType() );
        result.setParameter( "target.variant", target.getVariant() );

        result.setParameter( "target.project", target.getProject() );

        return result;
    }

    /**
     * Mirrors opTriggerAggregationRules without a transaction, lock or database reads. Each
     * increment is merged into an in-memory cache entry using the tag and target objects the
     * caller supplied.
     */
    private void opTriggerAggregationRulesInProxy(
            String configurationProject, TaggingConfiguration taggingConfiguration,
            ParameterHandlerList paramHandlers, List<TagAggregationRule> filteredAggregationRules,
            Tag tag, TagTarget target) {

        for( TagAggregationRule rule : filteredAggregationRules ) {

            List<String> aggregationExpressions = buildAggregations( rule, paramHandlers );
            for( String aggregationExpression : aggregationExpressions ) {

                for( TimePattern timePattern : rule.getTimePatterns() ) {
                    if( timePattern.isActive() ) {

                        // The target is passed here for every rule;
                        // opIncreaseAggregationRecordInProxy then drops whichever of tag or target
                        // the rule type does not use.
                        opIncreaseAggregationRecordInProxy(
                                configurationProject,
                                taggingConfiguration,
                                rule,

                                tag,
                                target,
                                aggregationExpression,
                                timePattern,
                                1,
                                tag.getWeight()
                        );
                    }
                }
            }
        }

        // also create a record for the weight over all
        opIncreaseAggregationRecordInProxy(
                configurationProject,
                taggingConfiguration,
                null,
                tag,
                target,
                null,
                TIMEPATTERN_OVER_ALL,
                1,
                tag.getWeight()
        );
    }

    /**
     * The target type string is mapped to TagTargetType with CONTENT passed as the fallback value.
     * For content and snippet targets, the target's project, owner and variant become the project,
     * content and locale of the handler set; other types pass nulls.
     */
    private ParameterHandlerList getParameterHandlers(
            Session session, Tag tag, TagTarget target ) {
        String project = null;
        String content = null;
        String locale = null;

        TaggingConstants.TagTargetType targetType =
                EnumHelper.valueOf(
                        TaggingConstants.TagTargetType.class,
                        target.getType(),
                        TaggingConstants.TagTargetType.CONTENT
                );

        if( TaggingConstants.TagTargetType.CONTENT == targetType ||
            TaggingConstants.TagTargetType.CONTENT_SNIPPET == targetType ) {

            project = target.getProject();
            content = target.getOwner();
            locale = target.getVariant();
        }

        ParameterHandlerList paramHandlers =
                ParameterHandlerHelper.setupParameterHandlers(
                        session, null, project, content, locale
                );

        ParameterHandler contextHandler = createContextData( tag, target );

        // The context handler is added after the standard set is built, under the CONTEXT source
        // that rule attributes can name.
        paramHandlers.set( contextHandler, AttributeConstants.Source.CONTEXT );
        return paramHandlers;
    }

    /**
     * Produces the qualifying values for one rule. The first entry is always the empty string for
     * the unqualified record, followed by one hyphen-joined string per combination of attribute
     * values. For attribute A with values de and en and attribute B with value x, the list is "",
     * "de-x", "en-x", in the order the permutation yields them.
     */
    private List<String> buildAggregations( TagAggregationRule rule, ParameterHandlerList paramHandlers ) {
        List<String> result = new ArrayList<String>();
        result.add( "" );

        if( !rule.getAttributes().isEmpty() ) {
            // collect values for each attribute
            List<String[]> valuesList = new ArrayList<String[]>();
            for( TagAggregationRule.AttributeRef attrRef : rule.getAttributes() ) {
                // An attribute whose source does not name an AttributeConstants.Source is read
                // from USER, which is passed as the fallback.
                AttributeConstants.Source source =
                        EnumHelper.valueOf(
                                AttributeConstants.Source.class,
                                attrRef.getSource(),
                                AttributeConstants.Source.USER
                        );

                ParameterHandler paramHandler = paramHandlers.get( source );
                // An attribute whose source has no handler is skipped entirely, so it takes no
                // position in the joined string and the remaining values shift left.
                if( paramHandler != null ) {
                    String[] values = paramHandler.getParameterValues( attrRef.getPath() );
                    // Missing values become a single empty string so the attribute keeps its place
                    // and the combinations are not lost. For example, A = {"de"} with B empty
                    // yields "de-".
                    if( values == null || values.length == 0 ) {
                        values = new String[] { "" };
                    }

                    valuesList.add( values );
                }
            }

            // create aggregations for each possible combination of values
            for( String[] values : new AttributeValuesPermutation( valuesList ) ) {
                StringBuilder aggregation = new StringBuilder();

                for( int i = 0; i < values.length; i++ ) {
                    if( i > 0 ) {
                        aggregation.append( "-" );
                    }

                    aggregation.append( values[ i ] );
                }

                result.add( aggregation.toString() );
            }
        }

        return result;
    }

    /**
     * A rule without a compiled constraint passes. Otherwise the constraint is evaluated by the
     * AttributeConstraintExtension obtained through DSHelperProvider, and its grantsRead answer is
     * the result.
     */
    private boolean checkConstraint( TagAggregationRule rule, ParameterHandlerList paramHandlers ) {
        boolean result = true;

        ExpressionConstraint constraint = rule.getCompiledConstraint();
        if( constraint != null ) {
            ConstraintsEvaluationContextImpl context =
                    new ConstraintsEvaluationContextImpl();

            context.setResult( -1, "" );
            // The inline function parser reads from the same handlers, so functions in the
            // constraint see the session, content and CONTEXT values of this assignment.
            context.setInlineFunctionParser(
                    InlineFunctionUtils.createInlineFunctionParser(
                            new BasicInlineFunctionParserDatas(
                                    paramHandlers,
                                    new BasicInlineFunctionParserDatas.PlaceboBuilder2( paramHandlers )
                            )
                    )
            );

            AttributeConstraintExtension attributeConstraintExtension =
                    DSHelperProvider.get(
                            AttributeConstraintExtension.class
                    );

            result = attributeConstraintExtension.grantsRead( constraint, context );
        }

        return result;
    }

    /**
     * Must only be called in a delegateOp() or else dead locks occur.
     */
    private void opIncreaseAggregationRecordLock(
            TransactionHandler tha,
            String project,
            TaggingConfigurationImpl taggingConfiguration,
            TagAggregationRule rule,

            Tag tag,
            TagTarget target,
            String qualifyingValue,
            TimePattern timePattern,
            int step,
            int weight) {

        // Re-reads the tag by name and the target inside the transaction. When neither exists in
        // the database the call does nothing; otherwise the URN lock is taken before the
        // increment, as the increment method requires.
        Tag databaseTag = null;

        if( tag != null ) {
            TagManagerImpl tagManager = ( TagManagerImpl ) ManagerFactory.getTagManager();
            databaseTag = tagManager.opReadByName( null, tha, tag.getName() );
        }

        TagTarget databaseTarget = null;
        if( target != null ) {
            TagTargetManager tagTargetManager = ManagerFactory.getTagTargetManager();
            databaseTarget = tagTargetManager.readTagTarget( null, tha, target, null);
        }

        if( databaseTag != null || databaseTarget != null ) {
            TagAggregationURN tagAggregationURN =
                    new TagAggregationURN( tag, target, taggingConfiguration );

            tha.lock( tagAggregationURN );

            opIncreaseAggregationRecord(
                    tha,
                    project,
                    taggingConfiguration,
                    rule,
                    databaseTag,
                    databaseTarget,
                    qualifyingValue,
                    timePattern,
                    step,
                    weight
            );
        }
    }

    /**
     * Must be called within a transaction handler which also locks
     * the involved tag or target to avoid dead locks.
     */
    private void opIncreaseAggregationRecord(
            TransactionHandler tha,
            String project,
            TaggingConfigurationImpl taggingConfiguration,
            TagAggregationRule rule,

            Tag tag,
            TagTarget target,
            String qualifyingValue,
            TimePattern timePattern,
            int step,
            int weight) {
        // The window runs from the current time rounded to the time unit up to one millisecond
        // before the rounding shifted one unit ahead, so neighbouring windows do not overlap. If a
        // unit rounded to multiples of 1000 ms, time 12345 would give start 12000 and end 12999.
        TimePattern.TimeUnit timeUnit = timePattern.getTimeUnit();

        long time = System.currentTimeMillis();
        long startTime = timeUnit.getRoundedTimeStamp( time );
        long endTime = timeUnit.getRoundedTimeStamp( time, 1 ) - 1;

        // The aggregation for this window is found or created first, and the record is then found
        // or created under it, so both exist before the counts change.
        TagAggregation aggregation = opForceAggregation(
                tha,
                project,
                taggingConfiguration,
                rule,
                timeUnit,
                startTime,
                endTime
        );

        TagAggregationRecord record = opForceRecord(
                tha,
                aggregation,
                tag,
                target,
                qualifyingValue
        );

        // The counters are changed on the object returned by opForceRecord, which was either read
        // from the database or just made persistent. For count 4 and sum 10, step 1 with weight 3
        // gives count 5, sum 13 and average 2.6. A step that brings the count to 0 sets the
        // average to 0 instead of dividing by zero.
        int newCount = record.getAssignmentCount() + step;
        int newWeight = record.getAssignmentWeightSum() + weight;

        record.setAssignmentCount( newCount );
        record.setAssignmentWeightSum( newWeight );
        record.setAssignmentWeightAverage(
                newCount == 0 ? 0 : ( ( double ) newWeight ) / newCount
        );
        tha.commitOnCleanup();
    }

    private void opIncreaseAggregationRecordInProxy(
            String configurationProject, TaggingConfiguration taggingConfiguration,
            TagAggregationRule rule, Tag tag, TagTarget target, String qualifyingValue,
            TimePattern timePattern, int step, int weight) {
        // Only the window start is computed on this path; it serves as part of the cache key
        // below.
        TimePattern.TimeUnit timeUnit = timePattern.getTimeUnit();
        long time = System.currentTimeMillis();
        long startTime = timeUnit.getRoundedTimeStamp( time );

        // With no rule or a TAG rule the entry counts the tag alone; other rules count the target
        // alone, matching the split the database path makes.
        if( rule == null ||
            rule.getAggregationType() == TagAggregationRule.AggregationType.TAG ) {

            target = null;
        } else {
            tag = null;
        }

        // The entry is looked up by project, configuration name, rule name (null for the overall
        // record), time unit and window start, so increments that share these values meet in the
        // same entry.
        AggregationRulesCacheEntry cacheEntry = AggregationRulesCacheEntry.getCacheEntry(
                configurationProject,
                taggingConfiguration.getName(),
                rule == null ? null : rule.getName(),
                timeUnit,
                startTime
        );

        // Several threads can reach the same entry, so the increase is done while holding the
        // entry's monitor.
        synchronized( cacheEntry ) {
            cacheEntry.increase( tag, target, qualifyingValue, step, weight );
        }
    }

    /**
     * Reads the given aggregation from the database or creates a new
     * one and inserts it if none is found.
     *
     * When a new aggregation is created, the older aggregations of
     * the time unit are cleaned.
     */
    private TagAggregation opForceAggregation(
            TransactionHandler tha,
            String project,
            TaggingConfigurationImpl taggingConfiguration,
            TagAggregationRule rule,
            TimePattern.TimeUnit timeUnit,
            long startTime,
            long endTime ) {
        // The lookup compares all six values exactly, so an aggregation is reused only for the
        // identical window. Cleanup of older windows runs only when a new aggregation has to be
        // created, so it runs once per new window.
        TagAggregation result = opReadAggregation(
                tha,
                project,
                taggingConfiguration.getName(),
                rule == null ? null : rule.getName(),
                timeUnit,
                startTime,
                endTime
        );

        if( result == null ) {
            result = BAO.TagAggregation().newTagAggregation();
            result.setTaggingConfiguration( taggingConfiguration.getName());
            // The time unit is stored by ordinal, and opReadAggregation matches on that ordinal,
            // so reordering the TimeUnit constants would stop stored aggregations from being
            // found.
            result.setTimeStep( timeUnit.ordinal() );
            result.setProject( project );
            result.setAggregationRule( rule == null ? null : rule.getName() );
            result.setStartTime( startTime );
            result.setEndTime( endTime );

            // Only rule-based aggregations get an aggregation type; the overall aggregation,
            // created with a null rule, has none set.
            if( rule != null ) {
                result.setAggregationType( rule.getAggregationType().getId() );
            }

            // The new aggregation is inserted before the cleanup. With a non-negative pattern
            // count, its start is not below the cutoff computed from it, so it escapes the delete.
            opInsert( tha, result );

            opCleanOldaggregations(
                    tha,
                    project,
                    taggingConfiguration.getName(),
                    rule,
                    timeUnit,
                    startTime
            );
        }

        return result;
    }

    private void opCleanOldaggregations(
            TransactionHandler tha,
            String project,
            String configurationName,
            TagAggregationRule rule,
            TimePattern.TimeUnit timeUnit,
            long startTime ) {

        // EVER aggregations are not cleaned here. Neither are those without a rule or whose rule
        // has no pattern for this unit, so the overall aggregation is kept.
        if( timeUnit != TimePattern.TimeUnit.EVER ) {

            TimePattern pattern = rule == null ? null : rule.getTimePattern( timeUnit );
            if( pattern != null ) {

                // The cutoff lies count units before the current window start. With a count of 7,
                // aggregations of the same project, configuration, rule and unit that start before
                // the seventh window back are deleted together with their records.
                startTime = timeUnit.getRoundedTimeStamp( startTime, -pattern.getCount() );

                Database database = ManagerHelper.getDatabase( null, tha );

                Query query = new QueryImpl( 15 );
                query.setFilter(
                        FilterImpl.and (
                                FilterImpl.eq(
                                        0,
                                        project
                                ),
                                FilterImpl.eq(
                                        1,
                                        configurationName
                                ),
                                FilterImpl.eq(
                                        2,
                                        rule == null ? null : rule.getName()
                                ),
                                FilterImpl.eq(
                                        5,
                                        timeUnit.ordinal()
                                ),
                                FilterImpl.lt(
                                        3,
                                        startTime
                                )
                        )
                );

                // Each match goes through opDeleteAggregation, so its records are removed before
                // the aggregation itself.
                QueryResult<TagAggregation> toDeletes = database.executeQuery(
                        tha, query, null, 0
                );

                for( TagAggregation aggregation : toDeletes ) {
                    opDeleteAggregation( tha, aggregation );
                }
            }
        }
    }

    /**
     * The passed aggregation may be a replicated copy, such as those readAggregations returns. It
     * is therefore swapped for the database instance before it is used as the filter value and
     * deleted.
     */
    private void opDeleteAggregation(TransactionHandler tha, TagAggregation aggregation) {
        Database database = ManagerHelper.getDatabase( null, tha );
        // work on the database instance of the aggregation
        aggregation = ( TagAggregation ) database.getDBObject( tha, aggregation );

        Query query = new QueryImpl( 16 );
        query.setFilter(
                FilterImpl.eq(
                        6,
                        aggregation
                )
        );

        // delete the records of the aggregations before we delete
        // the aggregation itself
        QueryResult<TagAggregationRecord> toDeletes =
                database.executeQuery(
                        tha, query, null, 0
                );

        // Each record is deleted through opDeleteAggregationRecord, which looks it up again and
        // ignores one that is already gone.
        for( TagAggregationRecord record : toDeletes ) {
            opDeleteAggregationRecord( tha, record );
        }

        database.delete( tha, aggregation, 0 );

        tha.commitOnCleanup();
    }

    /**
     * The record is looked up in the database first, so a stale copy whose row is already gone
     * leads to no delete; commit is requested in either case.
     */
    private void opDeleteAggregationRecord(TransactionHandler tha, TagAggregationRecord record) {
        Database database = ManagerHelper.getDatabase( null, tha );
        // work on the database instance of the record
        TagAggregationRecord databaseRecord = ( TagAggregationRecord ) database.getDBObject( tha, record );
        if( databaseRecord != null ) {
            database.delete( tha, databaseRecord, 0 );
        }

        tha.commitOnCleanup();
    }

    /**
     * Resolves the record's tag by name and its target against the database, inserting the tag
     * when no tag of that name exists. When neither resolves, an IllegalArgumentException is
     * thrown.
     */
    private void opUpdateAggregationRecord(TransactionHandler tha, TagAggregationRecord record) {
        Database database = ManagerHelper.getDatabase( null, tha );

        Tag tag = null;
        TagTarget tagTarget = null;

        if( record.getTag() != null ) {
            TagManager tagManager = ManagerFactory.getTagManager();
            tag = tagManager.readByName( tha.getDBIdent(), tha, record.getTag().getName(), null );
            if( tag == null ) {
                // we have to insert the tag
                Tag toInsert = DBReplicationVisitor.defaultReplicate( record.getTag() );
                String name = toInsert.getName();

                tagManager.insertTag( tha.getDBIdent(), null, record.getTag(), null, false );
                tag = tagManager.readByName( tha.getDBIdent(), tha, name, null );
            }
        }

        if( record.getTagTarget() != null ) {
            TagTargetManager tagTargetManager = ManagerFactory.getTagTargetManager();
            tagTarget = tagTargetManager.readTagTarget( tha.getDBIdent(), tha, record.getTagTarget(), null);
        }

        if( tag == null &&
            tagTarget == null ) {

            throw new IllegalArgumentException();
        }

        TagAggregationRecord dbRecord = ( TagAggregationRecord ) database.getDBObject( tha, record );
        boolean persist = false;
        // When the record has no database row, the passed object itself is attached to the
        // database instance of its aggregation and persisted below. Otherwise the existing row
        // receives the values.
        if( dbRecord == null ) {
            TagAggregation dbAggregation = ( TagAggregation ) database.getDBObject( tha, record.getTagAggregation() );
            dbRecord = record;
            dbRecord.setTagAggregation( dbAggregation );
            persist = true;
        }

        dbRecord.setTag( tag );
        dbRecord.setTagTarget( tagTarget );

        // When dbRecord is the passed record, these two lines copy the values onto themselves. The
        // average below is recomputed from the stored count and sum in every case.
        dbRecord.setAssignmentCount( record.getAssignmentCount() );
        dbRecord.setAssignmentWeightSum( record.getAssignmentWeightSum() );
        // As in the increment path, the average falls back to 0 when the count is zero.
        dbRecord.setAssignmentWeightAverage(
                dbRecord.getAssignmentCount() == 0 ? 0 :
                ( ( double ) dbRecord.getAssignmentWeightSum() ) / dbRecord.getAssignmentCount()
        );

        if( persist ) {
            database.makePersistent( tha, dbRecord, 0 );
        }

        tha.commitOnCleanup();
    }

    /**
     * Finds the aggregation with exactly this project, configuration, rule name, time unit ordinal
     * and window. getFirst gives null when none matches, which is the case opForceAggregation
     * tests for.
     */
    private TagAggregation opReadAggregation(
            TransactionHandler tha,
            String project,
            String configurationName,
            String rule,
            TimePattern.TimeUnit timeUnit,
            long startTime,
            long endTime ) {

        Database database = ManagerHelper.getDatabase( null, tha );

        Query query = new QueryImpl( 15 );
        query.setFilter(
                FilterImpl.and (
                        FilterImpl.eq(
                                0,
                                project
                        ),
                        FilterImpl.eq(
                                1,
                                configurationName
                        ),
                        FilterImpl.eq(
                                2,
                                rule
                        ),
                        FilterImpl.eq(
                                5,
                                timeUnit.ordinal()
                        ),
                        FilterImpl.eq(
                                3,
                                startTime
                        ),
                        FilterImpl.eq(
                                4,
                                endTime
                        )
                )
        );

        TagAggregation result =
                ( TagAggregation ) database.getFirst( tha, query, null, 0 );

        return result;
    }

    /**
     * Reads the given record from the database or creates a new
     * one and insert it if none is found.
     */
    private TagAggregationRecord opForceRecord(
            TransactionHandler tha,
            TagAggregation aggregation,

            Tag tag,
            TagTarget target,
            String qualifyingvalue ) {
        // A record is identified by its aggregation, tag, target and qualifying value together, so
        // the same rule with another window or another qualifying value gets its own record.
        TagAggregationRecord result = opRead(
                tha,
                aggregation,

                tag,
                target,
                qualifyingvalue
        );

        if( result == null ) {
            result = BAO.TagAggregationRecord().newTagAggregationRecord();
            result.setTagAggregation( aggregation );
            result.setQualifyingValue( qualifyingvalue );
            result.setTag( tag );
            result.setTagTarget( target );

            // A new record is inserted before the caller changes its counters, so the later setter
            // calls act on a persistent object.
            opInsert( tha, result );
        }

        return result;
    }

    /**
     * Both overloads only make the object persistent and request commit; there is one overload for
     * each of the two object types.
     */
    private void opInsert(TransactionHandler tha, TagAggregationRecord record) {
        Database database = ManagerHelper.getDatabase( null, tha );
        database.makePersistent( tha, record, 0 );
        tha.commitOnCleanup();
    }

    private void opInsert(TransactionHandler tha, TagAggregation aggregation) {
        Database database = ManagerHelper.getDatabase( null, tha );
        database.makePersistent( tha, aggregation, 0 );
        tha.commitOnCleanup();
    }

    private TagAggregationRecord opRead(
            TransactionHandler tha,
            TagAggregation aggregation,

            Tag tag,
            TagTarget target,
            String qualifyingValue ) {

        Database database = ManagerHelper.getDatabase( null, tha );

        Query query = new QueryImpl( 16 );
        query.setFilter(
                FilterImpl.and (
                        FilterImpl.eq(
                                6,
                                aggregation
                        ),
                        FilterImpl.eq(
                                5,
                                tag
                        ),
                        FilterImpl.eq(
                                4,
                                target
                        ),
                        FilterImpl.eq(
                                0,
                                qualifyingValue
                        )
                )
        );

        TagAggregationRecord result =
                ( TagAggregationRecord ) database.getFirst( tha, query, null, 0 );

        return result;
    }

    private List<TagAggregation> opReadAggregations( TransactionHandler tha, TagAggregationRecordFilter filter ) {
        List<TagAggregation> result = new ArrayList<TagAggregation>();
        Database database = ManagerHelper.getDatabase( null, tha );

        Query query = new QueryImpl( 15 );
        query.setFilter(
                filter.getAggregationDbFilter()
        );

        // For a single result, the aggregations are ordered descending on the member that
        // opReadAggregation compares with the time unit ordinal, and only the first one is
        // returned.
        if( filter.isSingleResult() ) {
            query.getOrdering().descending( 5 );
            TagAggregation singleAggregation =
                    ( TagAggregation ) database.getFirst( tha, query, null, 0 );

            if( singleAggregation != null ) {
                // The copies keep their identity so callers can pass them back to operations that
                // look the database instance up again, such as deleteAggregation.
                DBReplicationVisitor visitor = new DBReplicationVisitor();
                visitor.setVisitGroupId( 0 );
                visitor.setKeepIdentity( true );
                result.add( visitor.replicate( singleAggregation ) );
            }
        } else {
            // if all aggregations should be read,
            // overlaps can be removed to have a correct view without having to consider the time pattern
            DBReplicationVisitor visitor = new DBReplicationVisitor();
            visitor.setVisitGroupId( 0 );
            visitor.setKeepIdentity( true );

            query.getOrdering().ascending( 3 );
            query.getOrdering().ascending( 4 );
            QueryResult<TagAggregation> queryResult =
                    database.executeQuery( tha, query, null, 0 );

            long startTime = 0;

            for( TagAggregation aggregation : queryResult ) {
                // With time consolidation, each kept aggregation raises the threshold to its end.
                // For windows 0–99, 50–149 and 100–199, the first and third are kept, since 50 is
                // below 99 and 100 is not. Without consolidation the threshold stays 0, so every
                // aggregation with a non-negative start is kept.
                if( aggregation.getStartTime() >= startTime ) {
                    result.add( visitor.replicate( aggregation ) );

                    // when consolidating the time, skip aggregations overlapping this one
                    if( filter.isConsolidateTime() ) {
                        startTime = aggregation.getEndTime();
                    }
                }
            }
        }

        return result;
    }

    /**
     * The filter object is changed in place: its aggregation is replaced by the database instance.
     * The filter's ordering is applied only when no aggregation is given or the given
     * aggregation's type is TAG.
     */
    private List<TagAggregationRecord> opReadAggregationRecords( TransactionHandler tha, TagAggregationRecordFilter filter ) {
        List<TagAggregationRecord> result = new ArrayList<TagAggregationRecord>();
        boolean ordering = true;

        Database database = ManagerHelper.getDatabase( null, tha );

        if( filter.getAggregation() != null ) {
            // use the database aggregation in the filter
            ordering = TagAggregationRule.AggregationType.valueOf( filter.getAggregation().getAggregationType() ) ==
                       TagAggregationRule.AggregationType.TAG;

            filter.setAggregation( ( TagAggregation ) database.getDBObject( tha, filter.getAggregation() ) );
        }

        Query query = new QueryImpl( 16 );

        Filter dbFilter = filter.getDbFilter();

        Filter targetFilter = null;
        if( filter.getTagTarget() != null ) {
            // Snippet targets are matched on their individual properties rather than through one
            // database target. An empty owner is left out of the match, so records for snippets
            // with any owner but the same other properties are returned.
            if( TaggingConstants.TagTargetType.CONTENT_SNIPPET.toString().equals( filter.getTagTarget().getType() ) ) {
                // the filter relates to content snippets, so filter on the single
                // target properties instead of reading one specific target from the database

                TagTarget tagTarget = filter.getTagTarget();
                List<Filter> filters = new ArrayList<Filter>();
                filters.add( FilterImpl.eq( 4, 1, ManagerUtils.getNonEmptyString( tagTarget.getProject() ) ) );
                filters.add( FilterImpl.eq( 4, 5, ManagerUtils.getNonEmptyString( tagTarget.getVariant() ) ) );
                filters.add( FilterImpl.eq( 4, 0, tagTarget.getType() ) );
                filters.add( FilterImpl.eq( 4, 3, tagTarget.getOwnerType() ) );
                filters.add( FilterImpl.eq( 4, 4, ManagerUtils.getNonEmptyString( tagTarget.getGuid() ) ) );
                if( !BasicStringTool.isEmptyString( tagTarget.getOwner() ) ) {
                    // only filter on the owner if one is given
                    filters.add( FilterImpl.eq( 4, 2, ManagerUtils.getNonEmptyString( tagTarget.getOwner() ) ) );
                }
                targetFilter = FilterImpl.and( filters.toArray( new Filter[filters.size()] ) );
            } else {
                TagTargetManager targetManager = ManagerFactory.getTagTargetManager();
                TagTarget dbTarget = targetManager.readTagTarget( tha.getDBIdent(), tha, filter.getTagTarget(), null );
                // For other target types, a target missing from the database means no record can
                // match, so an empty list is returned without querying.
                if( dbTarget == null ) {
                    return result;
                }

                targetFilter = FilterImpl.eq(
                        4,
                        dbTarget
                );
            }
        }

        query.setFilter(
                FilterImpl.and(
                        dbFilter,
                        targetFilter
                )
        );

        // A maxHits of -1 means no limit; any other value caps the query.
        int maxHits = filter.getMaxHits();
        if( maxHits != -1 ) {
            query.setMaxResults( maxHits );
        }

        if( ordering ) {
            setOrdering( query, filter );
        }

        QueryResult<TagAggregationRecord> queryResult =
                database.executeQuery( tha, query, null, 0 );

        for( TagAggregationRecord aggregationRecord : queryResult ) {
            // Each record is replicated with its id, so the caller receives copies rather than
            // database instances.
            result.add( DBReplicationVisitor.defaultReplicateWithId( aggregationRecord ) );

            if( maxHits > 0 ) {
                --maxHits;
            } else if( maxHits == 0 ) {
                break;
            }
        }

        return result;
    }

    /**
     * Unlike the read, snippet targets are not matched on their properties here. Every target is
     * looked up as a whole, and a missing one ends the call with nothing deleted and no commit
     * requested.
     */
    private void opDeleteAggregationRecords( TransactionHandler tha, TagAggregationRecordFilter filter ) {
        Database database = ManagerHelper.getDatabase( null, tha );

        Query query = new QueryImpl( 16 );

        Filter dbFilter = filter.getDbFilter();

        Filter targetFilter = null;
        if( filter.getTagTarget() != null ) {
            TagTargetManager targetManager = ManagerFactory.getTagTargetManager();
            TagTarget dbTarget = targetManager.readTagTarget( tha.getDBIdent(), tha, filter.getTagTarget(), null );
            if( dbTarget == null ) {
                return;
            }

            targetFilter = FilterImpl.eq(
                    4,
                    dbTarget
            );
        }

        query.setFilter(
                FilterImpl.and(
                        dbFilter,
                        targetFilter
                )
        );

        QueryResult<TagAggregationRecord> queryResult =
                database.executeQuery( tha, query, null, 0 );

        // Deletes are committed on cleanup, like the other write operations.
        for( TagAggregationRecord aggregationRecord : queryResult ) {
            // Records are deleted directly here, without the per-record lookup that
            // opDeleteAggregationRecord performs.
            database.delete(
                    tha, aggregationRecord, 0
            );
        }

        tha.commitOnCleanup();
    }

    /**
     * Builds records, one per tag name or per target string, under an aggregation that this method
     * does not persist. The aggregation's start and end become the earliest and latest assignment
     * time, and stay Long.MAX_VALUE and 0 when no assignment matches.
     */
    private List<TagAggregationRecord> opConsolidateAssignments(
            TransactionHandler tha,
            String project,
            TaggingConfigurationImpl taggingConfiguration,

            FilterImpl tagAssignmentStatisticsFilter,
            TagTargetFilterData filterData,
            final TagAggregationRecordFilter.SortInfo sortInfo,
            boolean consolidateTarget,
            boolean multicount) {

        TagAssignmentManagerImpl assignManager =
                (TagAssignmentManagerImpl) ManagerFactory.getTagAssignmentManager();

        List<TagAggregationRecord> result = new ArrayList<TagAggregationRecord>();

        // the aggregation holding the consolidated records
        TagAggregation aggregation = BAO.TagAggregation().newTagAggregation();
        aggregation.setTaggingConfiguration( taggingConfiguration.getName() );
        aggregation.setStartTime( Long.MAX_VALUE );
        aggregation.setEndTime( 0 );
        aggregation.setProject( "" );

        DBReplicationVisitor replVis = new DBReplicationVisitor();
        replVis.setVisitGroupId( 0 );
        replVis.setKeepIdentity( true );

        // support multicounting based on target+tag combination
        Set<String> multiCount = new HashSet<String>();
        // create a map to speedup consolidation
        Map<String, TagAggregationRecord> assignmentMap = new HashMap<String, TagAggregationRecord>();

        // read all assignments with the given filter
        List<TagAssignment> tagAssignments = assignManager.opGetTagAssignmentsByTagName(
                        null,
                        tha,
                        null,
                        tagAssignmentStatisticsFilter,
                        taggingConfiguration,
                        filterData
                );

        if( tagAssignments != null ) {
            for( TagAssignment assignment : tagAssignments ) {
                // check if we perform multicounting
                if( !multicount ) {
                    // Without multicount, only the first assignment of each tag name and target
                    // pair counts. For assignments (t, x, weight 2), (t, x, weight 4) and (t, y,
                    // weight 3) grouped by tag, the second is skipped and the record for t gets
                    // count 2, sum 5, average 2.5. With multicount, the record gets count 3, sum
                    // 9, average 3.
                    StringBuilder multiCountId = new StringBuilder();
                    multiCountId.append( assignment.getTag().getName() ).
                            append( "-" ).
                            append( BAO.TagTarget().toString( assignment.getTagTarget() ) );

                    if( !multiCount.add( multiCountId.toString() ) ) {
                        continue;
                    }
                }

                // create the needed aggregated record if not yet available
                String key = null;
                // consolidateTarget groups by target string and fills only each record's target;
                // otherwise grouping is by tag name and only the tag is filled.
                if( consolidateTarget ) {
                    key = BAO.TagTarget().toString( assignment.getTagTarget() );
                } else {
                    key = assignment.getTag().getName();
                }

                TagAggregationRecord currentRecord = assignmentMap.get( key );
                if( currentRecord == null ) {
                    currentRecord = BAO.TagAggregationRecord().newTagAggregationRecord();
                    currentRecord.setTagAggregation( aggregation );

                    if( consolidateTarget ) {
                        // Tag and target are replicated into the records so the result holds
                        // copies rather than database instances.
                        currentRecord.setTagTarget(
                            replVis.replicate( assignment.getTagTarget() )
                        );
                    } else {
                        currentRecord.setTag(
                                replVis.replicate( assignment.getTag() )
                        );
                    }

                    assignmentMap.put( key, currentRecord );
                    // The list and the map share the record object, so later increments made
                    // through the map show up in the returned list.
                    result.add( currentRecord );
                }

                // increase the assignments of the record
                int newCount = currentRecord.getAssignmentCount() + 1;
                int newWeight = currentRecord.getAssignmentWeightSum() + assignment.getWeight();

                currentRecord.setAssignmentCount( newCount );
                currentRecord.setAssignmentWeightSum( newWeight );
                currentRecord.setAssignmentWeightAverage(
                        newWeight == 0 ? 0 : ( ( double ) newWeight ) / newCount
                );

                // The aggregation's bounds widen with every counted assignment, including ones
                // that add to an existing record.
                aggregation.setStartTime(
                        Math.min( aggregation.getStartTime(),
                                assignment.getAssignmentTime() )
                );

                aggregation.setEndTime(
                        Math.max( aggregation.getEndTime(),
                                assignment.getAssignmentTime() )
                );
            }
        }

        // last but not least handle the sort info orderings
        Collections.sort(
                result,
                new Comparator<TagAggregationRecord>() {
                    // The descending direction is produced by negating the comparison. Sort kinds
                    // not handled here leave every pair equal, so the stable Collections.sort
                    // keeps the records in the order they were first created.
                    public int compare( TagAggregationRecord o1, TagAggregationRecord o2 ) {
                        int result = 0;

                        switch( sortInfo.sortedBy ) {
                            case ASSIGNMENTS :
                                result = o1.getAssignmentCount() - o2.getAssignmentCount();
                                break;
                            case ASSIGNMENT_WEIGHT_AVG :
                                result = Double.compare( o1.getAssignmentWeightAverage(), o2.getAssignmentWeightAverage() );
                                break;
                            case ASSIGNMENT_WEIGHT_SUM :
                                result = o1.getAssignmentWeightSum() - o2.getAssignmentWeightSum();
                                break;
                            case TAG :
                                result = o1.getTag().getName().compareTo( o2.getTag().getName() );
                                break;
                            default:
                                // do nothing
                                break;
                        }

                        if( !sortInfo.ascending ) {
                            result = -result;
                        }

                        return result;
                    }
                }
        );

        return result;
    }

    /**
     * When sorting by qualifier is requested, that ordering is added first and the key chosen by
     * getSortedBy comes second, both in the filter's single direction.
     */
    private void setOrdering( Query query, TagAggregationRecordFilter filter ) {
        if( filter.getSortedByQualifier() ) {
            if( filter.isAscending() ) {
                query.getOrdering().ascending( 0 );
            } else {
                query.getOrdering().descending( 0 );
            }
        }

        switch( filter.getSortedBy() ) {
            case ASSIGNMENTS :
                if( filter.isAscending() ) {
                    query.getOrdering().ascending( 1 );
                } else {
                    query.getOrdering().descending( 1 );
                }
                break;
            case ASSIGNMENT_WEIGHT_AVG :
                if( filter.isAscending() ) {
                    query.getOrdering().ascending( 3 );
                } else {
                    query.getOrdering().descending( 3 );
                }
                break;
            case ASSIGNMENT_WEIGHT_SUM :
                if( filter.isAscending() ) {
                    query.getOrdering().ascending( 2 );
                } else {
                    query.getOrdering().descending( 2 );
                }
                break;
            case TAG :
                // order by the name of the tag
                if( filter.isAscending() ) {
                    // The two-argument form orders on a member reached through the record's tag
                    // reference rather than on a member of the record itself.
                    query.getOrdering().ascending( 5, 0 );
                } else {
                    query.getOrdering().descending( 5, 0 );
                }
                break;
            default:
                // do nothing
                break;
        }
    } 

    /**
     * The base-class hooks for generic queries, identities and paging are stubbed: filter, oid,
     * offset and manager id are null, the DAO class id is 0, and only the paging member returns a
     * real field.
     */
    @Override
    protected FilterImpl createFilter(ObjectQuery query) {
        return null;
    }

    protected int getDaoClassId() {
        return 0;
    }

    protected ManagerEnum getManagerId() {
        return null;
    }

    protected FieldRef getMemberIdForPaging() {
        return new Field(0);
    }

    protected Object getOffset(ObjectIdentityImpl<TagAggregation> oid) {
        return null;
    }

    @Override
    protected ObjectIdentityImpl<TagAggregation> createOid(DBIdent dbIdent, TagAggregation dao) {
        return null;
    }

}
