/*
 * Turns a target dynament request into a database query, runs it, and builds one DocumentRecord
 * per distinct content id. buildSearchEngineResult resolves the search locale and parses the
 * constraint through the expression cache. It then picks a target index, combines index, locale,
 * constraint and group conditions into a filter, and builds a Query with ordering that it stores
 * on SearchArgs before asking the result cache for a result. getQueryResultAsList executes the
 * Query held by a SearchArgs in its own transaction, with up to three attempts, drops repeated
 * content ids, applies maxhits and, when the database does not order the rows, sorts them in
 * memory. buildSearchEngineResult depends on the two services that config stores in static fields,
 * so config must run first.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import com.weldero.deliveryserver.taskqueue.model.ErrorRecord;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.helper.query.filter.Navigate;
import de.elvotec.dbaccess.manager.BaseManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.cache.SearchEngineResultCache;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.TargetConstraintParseException;
import de.elvotec.xmaps.constraints.expressions.ConditionalExpression;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;
import de.elvotec.xmaps.content.displayitem.TargetDynamentCreationCallback;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.SearchArgs;
import de.elvotec.xmaps.searchengine.SearchEngineConstants;
import de.elvotec.xmaps.searchengine.SearchEngineResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Only static members; the state shared between calls is the logger and the two services that
 * config stores.
 */
@SuppressWarnings("squid:S1192")
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TargetDynamentUtils {

    @SuppressWarnings("squid:S1312")
    private static final Logger targetdmLogger = LoggerFactory.getLogger(LoggerConstants.TARGETDM);

    /**
     * Threshold in milliseconds: a getQueryResultAsList run taking longer than this is logged at
     * info level with its constraint, counts and index alias.
     */
    private static final long LONG_QUERY = 300; /* log long running queries > LONG_QUERY ms */

    /**
     * Marker value for the request locale and the SearchArgs locale string; when present, no
     * locale condition is added to the filter and no policy locale is resolved.
     */
    private static final String ALL_LOCALES = "all-locales";

    /**
     * Result cache that buildSearchEngineResult hands the prepared SearchArgs to and registers
     * index task keys with; null until config runs.
     */
    private static SearchEngineResultCache searchEngineResultCache;
    /**
     * Parses constraint strings into expressions; a parse failure shows up as an error message on
     * the evaluation context passed to fetch.
     */
    private static ConstraintExpressionCache cache;


    /**
     * Looks up both services from the context and stores them in the static fields;
     * buildSearchEngineResult dereferences both without a null check, so this must run before it.
     */
    @SuppressWarnings("unused")
    public static void config(ServiceConfigContext context) {
        searchEngineResultCache = context.getService(SearchEngineResultCache.class);
        cache = context.getService(ConstraintExpressionCache.class);
    }

    /**
     * Executes the Query held by searchArgs and turns each distinct content id into a
     * DocumentRecord for the project and locale named in searchArgs, copying redundant attribute
     * values into the record attributes. With database ordering, records are added in row order as
     * the rows arrive. Otherwise rows are collected into Pairs keyed by content id and ordered
     * afterwards. After three failed attempts the list holds a single ErrorRecord; it is never
     * null.
     */
    @SuppressWarnings({"squid:S1166", "PMD.CyclomaticComplexity", "PMD.GuardLogStatementJavaUtil"})
    public static List<DocumentRecord> getQueryResultAsList(SearchArgs searchArgs) {
        // Shared across retries and cleared at the start of each attempt, so a failed attempt
        // leaves no partial records for the next one.
        List<DocumentRecord> result = new LinkedList<>();

        // The timer block logs entry with the search arguments and, through setResult at the end,
        // the number of records returned.
        try (TimerLogger.TimerBlock block = TimerLogger.enterInfo(targetdmLogger, "getQueryResultAsList", "{}", searchArgs)) {

            long startTimeMillis = System.currentTimeMillis();
            targetdmLogger.debug("execute query start query execution");

            String[] sortedBy = null;
            boolean[] sortOrderDesc = null;
            String sortArgs = searchArgs.getSortedby();
            // Reads the sort string as alternating attribute and order tokens. Example: "title asc
            // date" splits into three tokens, argCount = (3+1)/2 = 2 and sortedBy = [title, date];
            // title gets desc=false from "asc", while date is the last token and has no partner,
            // so its direction comes from getSortorder(). Only the literal "desc" marks a column
            // as descending.
            if (sortArgs != null && sortArgs.length() > 0) {
                String[] sortArgsArray = sortArgs.trim().split("\\s");
                int pos = 0;
                int argCount = (sortArgsArray.length + 1) / 2; // roundup in integer division
                sortedBy = new String[argCount];
                sortOrderDesc = new boolean[argCount];
                for (int i = 0; i < sortArgsArray.length; i++) {
                    sortedBy[pos] = sortArgsArray[i];
                    // Steps to the order token paired with the attribute just stored; the for
                    // loop's own i++ then moves on to the next attribute.
                    i++;
                    // A trailing attribute without its own order token falls back to the
                    // request-wide sort order.
                    if (i == sortArgsArray.length) {
                        sortOrderDesc[pos] = "desc".equals(searchArgs.getSortorder());
                    } else {
                        sortOrderDesc[pos] = "desc".equals(sortArgsArray[i]);
                    }
                    pos++;
                }
            }

            // Declared outside the retry loop so that the long-query log after the loop reports
            // the values of the last attempt.
            int count = -1;
            int maxhits = -1;
            boolean hasNext = false;
            String nativeQueryStatement = "";

            // Up to three attempts: a successful attempt breaks out, and a failed one is logged
            // and retried with fresh state.
            for (int retry = 0; retry < 3; retry++) {
                if (retry > 0) {
                    try {
                        // -------  Break on the beginning not at the end, to not wast the 3rd retry break on exception
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interruption only cuts the pause short; the attempt still runs and
                        // the interrupt is logged at trace level.
                        targetdmLogger.trace("getQueryResultAsList", e);
                    }
                }
                // Holds any Throwable from this attempt, Errors included, so the retry decision
                // below sees it.
                Throwable queryException = null;
                // every retry is a "fresh" start
                result.clear();
                // The same Query object is reused on every attempt, and its fetch size limit is
                // reset each time.
                Query query = searchArgs.getTargetQuery();
                query.setFetchSizeLimit(-1); // we must have our own fetchLimit logic
                targetdmLogger.debug("execute query TargetDM query - filter:{}", query.getFilter().toParamString(query.getDAOClassId()));
                // True when the query carries at least one ordering entry; rows then arrive in
                // final order, and no in-memory sort happens even if sortedBy is set.
                boolean databaseOrder = query.getOrdering().orderIterator().hasNext();
                // One flag per sort column, starting true. Each collected Pair clears the flag of
                // any column whose value is not a plain integer string, so a column compares
                // numerically only if every collected value qualifies.
                boolean numeric[] = new boolean[sortedBy == null ? 0 : sortedBy.length];
                for (int k = 0; k < numeric.length; k++) {
                    numeric[k] = true;
                }
                LocaleHelper lh = LocaleHelper.getInstance();
                // Locale used for the generated records and for reading sort attribute values.
                Locale locale = lh.toLocale(searchArgs.getLocaleString());

                // Declared outside the inner try so the finally block can clean it up and the
                // check after the catch can read its recorded exception.
                TransactionHandler tha = null;
                hasNext = false;
                count = 0;
                // getMaxHits() goes through toInt with -1 as the fallback argument, and -1 means
                // no limit throughout the loops below.
                maxhits = BasicStringTool.toInt(searchArgs.getMaxHits(), -1);

                try {
                    try {
                        // The project names string serves both for the DBIdent and as the project
                        // id of every generated DocumentRecord.
                        String projectId = searchArgs.getProjectNames();
                        DBIdent dbIdent = DBIdent.getProject(projectId);
                        tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
                        tha.beginIfFirst();

                        // Maps content id to Pair. It detects duplicates on both paths and,
                        // without database order, also holds the sort values and redundant
                        // attributes for each id.
                        Map<String, Pair> contents = new HashMap<>();
                        BaseManager manager = ManagerService.getBaseManager();
                        QueryResult<Object[]> qr = manager.executeQuery(dbIdent, tha, query, null, 0);
                        // The native statement is fetched only when debug logging is on; otherwise
                        // nativeQueryStatement stays empty in the closing debug log.
                        if (targetdmLogger.isDebugEnabled()) {
                            nativeQueryStatement = qr.getNativeQueryStatement();
                            targetdmLogger.debug("execute query TargetDM native query:{}", nativeQueryStatement);
                        }
                        // When names are not unique in the project, one content id can occur under
                        // several groups, so the id is qualified with a group below to keep them
                        // apart.
                        boolean uniquess = ProjectPropertyUtils.getProjectUniquess(dbIdent);
                        // An empty group from searchArgs becomes null, so only a real group value
                        // overrides the group path of each row.
                        String groupNameFromFilter = StringUtils.defaultIfEmpty(searchArgs.getContentGroup(), null);

                        int order = 0;
                        // The loop stops once maxhits distinct contents have been counted, except for
                        // an in-memory sort, which reads all rows and keeps maxhits after sorting.
                        // hasNext then tells whether more rows were left.
                        while (qr.hasNext() && (maxhits == -1 || count < maxhits || (!databaseOrder && sortedBy != null))) {
                            // The loop relies on this row layout: index 0 the content object, 1
                            // the content id, 2 the group path, then one value per redundant
                            // attribute path.
                            Object[] item = qr.next();
                            String contentId = (String) item[1];

                            // Problem: different PATHS/GROUPS with same contentid cause collision in map, we add the GROUP to this map key entry
                            if (!uniquess) {
                                // When constraint contains a direct group filter then we use that one
                                // to build the unique content id
                                if (groupNameFromFilter != null) {
                                    ContentDirectoryPathSeparator cdps = new ContentDirectoryPathSeparator(
                                            groupNameFromFilter, contentId);
                                    contentId = cdps.getFullPath();
                                } else {
                                    // Falls back to the row's own group path; a null path is
                                    // passed as an empty string.
                                    String groupPath = (String) item[2];
                                    ContentDirectoryPathSeparator cdps = new ContentDirectoryPathSeparator(
                                            groupPath == null ? "" : groupPath, contentId);
                                    contentId = cdps.getFullPath();
                                }
                            }

                            // handle redundant attrs only as param map - their values follow the fixed result columns
                            int position = 3;
                            // A fresh handler per row. Values are stored as strings under their
                            // attribute path and null values are skipped, but position still
                            // advances so later paths stay aligned with their columns.
                            ParameterHandler redundantAttributes = new MapParameterHandler();
                            for (String attributePath : searchArgs.getRedundantAttributePaths()) {
                                Object value = item[position];
                                if (value != null) {
                                    redundantAttributes.setParameter(attributePath, value.toString());
                                }
                                position++;
                            }

                            // duplicate stays false for the first row of a content id; sortValue
                            // stays null on the database-order path and is only logged there.
                            boolean duplicate = false;
                            String sortValue[] = null;
                            if (databaseOrder) {
                                // the database already delivers the right order - add the record directly, the map
                                // is only used to detect duplicates
                                Pair pair = new Pair(new String[0], contentId);
                                // handle duplicate values for multi-translated content
                                duplicate = contents.put(contentId, pair) != null;
                                // Only the first row of a content id produces a record; later rows
                                // for the same id only replace the map entry.
                                if (!duplicate) {
                                    DocumentRecord dr = DocumentRecordUtils.newDocumentRecord(projectId, contentId,
                                            locale);
                                    dr.getAttributes().putAll(redundantAttributes.getParameters());
                                    result.add(dr);
                                }
                            } else {

                                // Sized to the number of sort columns, or empty when no sort is
                                // requested, so a Pair can always be built.
                                sortValue = new String[sortedBy == null ? 0 : sortedBy.length];
                                if (sortedBy != null) {
                                    // read the sort attribute values for the in-memory ordering
                                    StandardContent content = (StandardContent) item[0];
                                    for (int i = 0; i < sortedBy.length; i++) {
                                        sortValue[i] = BAO.StandardContent().getAttributeValue(content, sortedBy[i],
                                                LocaleUtils.toString(locale), LocalePolicy.NONE);
                                        if (sortValue[i] == null) {
                                            // missing values get a unique placeholder
                                            sortValue[i] = "rde:unordered" + order;
                                            // order counts placeholders across all rows and
                                            // columns of this attempt, so the first two missing
                                            // values become "rde:unordered0" and "rde:unordered1"
                                            // and no two placeholders are equal.
                                            order++;
                                        }
                                    }
                                }
                                // For a duplicate id this Pair replaces the earlier one in the
                                // map, so the last row's sort values and redundant attributes win.
                                Pair pair = new Pair(sortValue, contentId);
                                pair.redudantAttributes = redundantAttributes.getParameters();
                                // Runs for every collected Pair, duplicates included, because it
                                // narrows the shared numeric flags that the comparator reads
                                // later.
                                pair.setNumeric(numeric);

                                // handle duplicate values for multi-translated content
                                duplicate = contents.put(contentId, pair) != null;
                            }

                            // count only distinct contents
                            if (!duplicate) {
                                // count can exceed maxhits only on the in-memory sort path, where
                                // the loop keeps reading all rows.
                                count++;
                            }

                            targetdmLogger.trace(
                                    "execute query TargetDM - count:{}, maxhits:{}, contentId:{}, databaseOrder:{}, duplicate:{}, sortValue:{}",
                                    count, maxhits, contentId, databaseOrder, duplicate, (Object) sortValue);

                        }

                        // Example with maxhits 10: an in-memory sort over 15 distinct contents
                        // ends with count 15 > 10, so hasNext is true even though every row was
                        // read. With database order the loop stops at count 10, and hasNext tells
                        // whether rows remain.
                        hasNext = qr.hasNext() || (maxhits != -1 && count > maxhits);
                        targetdmLogger.debug("execute query query result: count:{} maxhits:{} hasNext:{}", count, maxhits,
                                hasNext);

                        // Without database ordering the collected content ids are ordered here before the records
                        // are generated
                        if (!databaseOrder) {
                            // Without sort columns the records follow HashMap iteration order,
                            // which is unspecified.
                            Iterator<Pair> iter = contents.values().iterator();
                            if (sortedBy != null) {
                                List<Pair> orderedList = new ArrayList<>(contents.values());
                                // Sorts a copy of the map values; the comparator reads the numeric
                                // flags as they stand after all rows were collected.
                                Collections.sort(orderedList, new PairComparator(numeric, sortOrderDesc));
                                iter = orderedList.iterator();
                            }
                            // Truncates to maxhits only after sorting, so the kept records are the
                            // first maxhits of the complete ordered set.
                            while (iter.hasNext() && (maxhits == -1 || result.size() < maxhits)) {
                                Pair pair = iter.next();
                                DocumentRecord dr = DocumentRecordUtils.newDocumentRecord(projectId, pair.contentId,
                                        locale);
                                // Redundant attributes come from the Pair that won for this
                                // content id.
                                dr.getAttributes().putAll(pair.redudantAttributes);
                                result.add(dr);
                            }
                        }
                    } finally {
                        // Runs on success and failure alike, before the exception check that reads
                        // tha.
                        TransactionHandlerUtils.cleanup(tha);
                    }
                } catch (Throwable e) {
                    // Any Throwable, including one raised by the cleanup in finally, counts as a
                    // failed attempt.
                    targetdmLogger.error(
                            "getQueryResultAsList - exception during query execution - result may be corrupted - retry: {}",
                            e, retry);
                    queryException = e;
                }

                // The transaction handler can hold an exception without throwing it, and that also
                // counts as a failed attempt.
                if (queryException == null && tha != null) {
                    queryException = tha.getException();
                }

                // When the third run still fails, the loop ends and the result holds a single error
                // record instead of what that run collected.
                if (queryException != null) {
                    targetdmLogger
                            .error("getQueryResultAsList - transaction cleanup error - result may be corrupted - retry: {}",
                                    retry);
                    // Only the third failure replaces the collected records; earlier failures go
                    // on to the next attempt.
                    if (retry == 2) {
                        result.clear();
                        result.add(new ErrorRecord(SearchEngineConstants.ERRORCODE_CANNOT_EXECUTE_SEARCH));
                    }
                } else {
                    break;
                }

            }
            // Duration covers all attempts including the retry pauses; the check below logs at
            // info level when it exceeds LONG_QUERY ms.
            long endTimeMillis = System.currentTimeMillis();
            targetdmLogger.debug("execute query - end query execution - duration:{}ms - nativeQuery:{}",
                    (endTimeMillis - startTimeMillis), nativeQueryStatement);
            // Just test if it is a long running query
            if ((endTimeMillis - LONG_QUERY) > startTimeMillis && targetdmLogger.isInfoEnabled()) {
                // The alias is empty when no target index was selected.
                TargetIndex index = searchArgs.getTargetIndex();
                String indexAlias = index == null ? "" : index.getAlias();
                targetdmLogger.info(
                        "execute query info duration:{} "
                                + "constraint:{} "
                                + "count:{} "
                                + "maxhits:{} "
                                + "hasNext:{} "
                                + "index:{}",
                        endTimeMillis - startTimeMillis, searchArgs.getOriginalQuery(), count, maxhits, hasNext,
                        indexAlias);
            }

            block.setResult(result.size());
            return result;
        }
    }

    /**
     * Value returned by buildSearchEngineResult, pairing the cached search engine result with the
     * target index chosen for the query, which may be null.
     */
    public static class Result {
        private SearchEngineResult searchEngineResult;
        private TargetIndex targetIndex;

        public Result(SearchEngineResult searchEngineResult, TargetIndex targetIndex) {
            this.searchEngineResult = searchEngineResult;
            this.targetIndex = targetIndex;
        }

        public SearchEngineResult getSearchEngineResult() {
            return searchEngineResult;
        }

        public TargetIndex getTargetIndex() {
            return targetIndex;
        }
    }

    /**
     * Builds SearchArgs for a target dynament request, turns its constraint into a filter and
     * Query, and obtains the result from the search engine result cache under the session id. The
     * constraint is parsed with a fresh context, while filter creation uses the caller's cec.
     * Throws TargetConstraintParseException when parsing reports an error, and
     * TargetDynamentException subclasses for an unknown db-structure or a mixed sort order.
     * dmResult, when given, receives the cache key.
     */
    public static Result buildSearchEngineResult(Session session, TargetDynamentRequestImpl dynamentRequest,
            ConstraintsEvaluationContextImpl cec, TargetDynamentResultImpl dmResult) throws TargetConstraintParseException {

        Project projectObj = ProjectPropertyUtils.getProject(dynamentRequest.getProject());

        // Project names string in the form "<project>,<default locale>;", e.g. "P,L;" for project
        // P with default locale L.
        String projectWithDefaultLocale = dynamentRequest.getProject() + ","
                + LocaleUtils.toString(projectObj.getDefaultLocale()) + ";";
        String searchLocale = ALL_LOCALES; // default - means all locales

        LocalePolicy localePolicy = null;
        // For a concrete requested locale, the search locale becomes the first locale the
        // project's policy yields for it, or the requested locale itself when the policy yields
        // none.
        if (!ALL_LOCALES.equals(dynamentRequest.getLocale())) {
            Locale requestedLocale = LocaleUtils.toLocale(dynamentRequest.getLocale(), session.getLocale());
            Locale targetLocale = requestedLocale;
            // LocalePolicy.DEFAULT is passed as the fallback for the request's policy name.
            localePolicy = EnumHelper.valueOf(LocalePolicy.class, dynamentRequest.getLocalePolicy(),
                    LocalePolicy.DEFAULT);
            Locale[] policyLocales = projectObj.getPolicyLocales(requestedLocale, localePolicy);
            if (policyLocales.length > 0) {
                // use preferred locale
                targetLocale = policyLocales[0];
            }
            searchLocale = LocaleUtils.toString(targetLocale);
        }

        SearchArgs searchArgs = new SearchArgs(SearchEngineConstants.EngineType.TARGET, projectWithDefaultLocale, searchLocale,
                dynamentRequest.getLocalePolicy(), dynamentRequest.getConstraint(), true,
                dynamentRequest.getMaxHits(), dynamentRequest.getMaxHits(), dynamentRequest.getSortedby(),
                dynamentRequest.getSortorder(), dynamentRequest.getContextMode(), dynamentRequest.getContextTags(),
                null, dynamentRequest.getIncludeMode(), null, Integer.toString(dynamentRequest.getDepth()), false,
                null, null, null, null, null);

        searchArgs.setIgnoreConstraintsMode(dynamentRequest.getIgnoreConstraintsMode());
        searchArgs.setContentGroup(dynamentRequest.getGroup());
        searchArgs.setCreationCallback(new TargetDynamentCreationCallback());

        // The project's unique-names flag decides whether the group filter below matches by group
        // name or by full path.
        boolean uniquess = projectObj.getUniqueNames();
        searchArgs.setUniqueNames(uniquess);

        // Both stay null when there is neither a constraint nor a db-structure, and an unindexed
        // filter is built.
        Expression targetExpression = null;
        TargetIndex targetIndex = null;
        if (dynamentRequest.getConstraint() != null) {
            ConstraintsEvaluationContextImpl constraintsEvaluationContext = new ConstraintsEvaluationContextImpl();
            constraintsEvaluationContext.getInlineFunctionParser().setDatas(new BasicInlineFunctionParserDatas());
            // Parsing goes through the expression cache with a fresh context; problems appear as
            // an error message on that context rather than as an exception.
            targetExpression = cache.fetch(dynamentRequest.getConstraint(), constraintsEvaluationContext);
            if (constraintsEvaluationContext.getErrorMessage() != null) {
                targetdmLogger.warn("execute query invalid constraint: {}", dynamentRequest.getConstraint());
                throw new TargetConstraintParseException("invalid constraint: '"
                        + dynamentRequest.getConstraint() + "' msg: "
                        + constraintsEvaluationContext.getErrorMessage());
            }
        }
        // An index is looked up only when there is a constraint or an explicit db-structure. With
        // a null constraint only the db-structure can lead here, and that branch of
        // selectTargetIndex does not use the expression.
        if (!BasicStringTool.isEmptyString(dynamentRequest.getConstraint())
                || !BasicStringTool.isEmptyString(dynamentRequest.getDbStructure())) {
            // select the target index for the query
            targetIndex = selectTargetIndex(dynamentRequest.getProject(), targetExpression,
                    dynamentRequest.getDbStructure());
            // additional logging info
            if (targetIndex == null && targetdmLogger.isWarnEnabled()) {
                targetdmLogger.warn(
                        "execute query no target index avaliable - create a target index to speed up a slow target-dm query");
            }
        }

        if (targetdmLogger.isDebugEnabled()) {
            String targetAlias = "<none>";
            if (targetIndex != null) {
                targetAlias = targetIndex.getAlias();
            }
            targetdmLogger.debug("execute query selected Index: {}", targetAlias);
        }
        // Stored so that getQueryResultAsList can report the index alias in its long-query log.
        searchArgs.setTargetIndex(targetIndex);

        // Starts as null; each condition is and-ed onto it.
        Filter filter = null;

        // Without an index the base conditions apply to the queried entity directly. With an
        // index, the same field paths are reached through Field(0) first, and the entries are also
        // restricted to the index id through Field(1).
        if (targetIndex == null) {
            filter = FilterImpl.and(filter, FilterImpl.eq(2, 24, Boolean.TRUE));
            // A locale condition is added only for a concrete search locale; "all-locales" leaves
            // the locale open.
            if (!ALL_LOCALES.equals(searchArgs.getLocaleString())) {
                filter = FilterImpl.and(filter, FilterImpl.eq(0, searchArgs.getLocaleString()));
            }
        } else {
            // filter through the entries of the selected target index
            filter = FilterImpl.and(filter, FilterImpl.op(7,
                    new Navigate(
                            new FieldRef[] {
                                    new Field(0),
                                    new Field(2),
                                    new Field(24)
                            }
                    ),
                    Boolean.TRUE));
            if (!ALL_LOCALES.equals(searchArgs.getLocaleString())) {
                filter = FilterImpl.and(filter, FilterImpl.op(7,
                        new Navigate(
                                new FieldRef[] {
                                        new Field(0),
                                        new Field(0)
                                }
                        ),
                        searchArgs.getLocaleString()));
            }
            filter = FilterImpl.and(filter, FilterImpl.op(7, new Navigate(
                            new FieldRef[] {
                                    new Field(1)
                            }
                    ),
                    targetIndex.getIndexId()));
        }

        // Filter creation and ordering use the caller's evaluation context, not the one used for
        // parsing above.
        ConstraintsEvaluationContextImpl constraintsEvaluationContext = cec;
        boolean handleOldUserPatternSyntax = projectObj.getTargetHandleOldUserPatternSyntax();
        FilterCreator filterCreator = new FilterCreator(constraintsEvaluationContext, targetIndex,
                LocaleUtils.toLocale(searchLocale), handleOldUserPatternSyntax);
        // getQueryResultAsList reads the redundant attribute values from the result columns after
        // the group path, in the order of this same collection.
        filterCreator.setRedundantAttributes(searchArgs.getRedundantAttributePaths());

        // A null constraint adds no conditions and gives an empty effective query.
        if (dynamentRequest.getConstraint() != null) {
            if (targetExpression instanceof ConditionalExpression) {
                // optimize toplevel "AND" - reduces memory overhead - can handle big queries further on
                ((ConditionalExpression) targetExpression).visitChildren(filterCreator);
            } else {
                targetExpression.visit(filterCreator);
            }
            searchArgs.setEffectiveQuery(targetExpression.toString());
        } else {
            searchArgs.setEffectiveQuery("");
        }

        // include group configuration by parameter
        Filter groupFilter = generateContentGroupFilter(uniquess, dynamentRequest.getGroup(), targetIndex);
        // The group condition is and-ed last; it is null when no group was requested.
        filter = FilterImpl.and(filter, groupFilter);

        // Sort string and order become query orderings; mixing database-ordered and memory-ordered
        // attributes throws MixedOrderException here.
        Query targetQuery = createQuery(filter, filterCreator, dynamentRequest.getSortedby(), dynamentRequest.getSortorder());
        searchArgs.setTargetFilter(targetQuery);

        String cacheKey = searchArgs.getCacheKey();
        // A caching time of 0 gives the request its own key suffix, written back into searchArgs
        // so the cache works with the changed key.
        if (dynamentRequest.getCachingTime() == 0) {
            // mark the key as not cached
            cacheKey += "/no-cache";
            searchArgs.setCacheKey(cacheKey);
        }

        // Optional; when present it receives the key under which the result is cached.
        if (dmResult != null) {
            dmResult.setCacheKey(cacheKey);
        }

        targetdmLogger.debug("execute query created cacheKey: {}", cacheKey);

        // The cache receives the session id and the prepared SearchArgs, including the Query built
        // above.
        Result result = new Result(
                searchEngineResultCache.forceSearchEngineResult(SearchEngineResult.SearchType.TARGET, session.getId(), searchArgs),
                targetIndex);

        // Only an indexed query registers a task key, linking this cache entry to the structure
        // task key of the selected index alias.
        if (targetIndex != null) {
            // register the structure task key to the cachekey
            String taskKey = "#name#/"
                    + TargetIndexUtils
                    .redundantStructureTaskKey(dynamentRequest.getProject(), targetIndex.getAlias());
            searchEngineResultCache.addTaskKey(cacheKey, taskKey);
        }
        return result;
    }

    /**
     * Chooses the index for a query. A non-empty selectedIndex is looked up by key, and an unknown
     * name throws TargetDynamentException rather than falling back to an unindexed query.
     * Otherwise the indexes loaded with mode argument 2 are narrowed to those sharing at least one
     * attribute with the expression and ranked by TargetIndexKeyComparator against the referenced
     * attributes; the first one is returned. Null means no index shares an attribute.
     */
    @SuppressWarnings("PMD.GuardLogStatementJavaUtil")
    private static TargetIndex selectTargetIndex(String project, Expression expression, String selectedIndex) {
        TargetIndex result = null;

        if (!BasicStringTool.isEmptyString(selectedIndex)) {
            // use db-structure parameter
            Map<String, TargetIndex> indexes = TargetIndexUtils.loadTargetIndexes(project, 0);
            result = indexes.get(selectedIndex);
            if (result == null) {
                // unknown structure
                throw new TargetDynamentException(-4502, "Error", "unknown db-structure");
            }
        } else {
            // try to find indexed attributes matching the query
            Map<String, TargetIndex> indexes = TargetIndexUtils.loadTargetIndexes(project, 2);

            ReferencedAttributesSelector referencedAttributesSelector = new ReferencedAttributesSelector();
            // The visitor walks the expression and gathers the attribute names it references.
            expression.visit(referencedAttributesSelector);
            Set<String> referencedAttributes = referencedAttributesSelector.getReferencedAttributes();

            TargetIndexImpl.TargetIndexKeyComparator comparator = new TargetIndexImpl.TargetIndexKeyComparator(
                    referencedAttributes);
            // A TreeSet keeps only one of any indexes the comparator rates equal, and iteration
            // starts at the one it ranks first.
            Set<TargetIndex> orderedIndexes = new TreeSet<>(comparator);

            for (TargetIndex index : indexes.values()) {
                // An index qualifies when any of its attribute names occurs among the referenced
                // ones; e.g. an index on {title, date} qualifies for a constraint on date alone.
                if (CollectionUtils.containsAny(index.getAttributeNames(), referencedAttributes)) {
                    orderedIndexes.add(index);
                }
            }

            // most matching index
            if (!orderedIndexes.isEmpty()) {
                result = orderedIndexes.iterator().next();
            }
        }

        return result;
    }

    /**
     * Thrown by createQuery when one sort expression combines database-ordered and memory-ordered
     * attributes. It keeps the expression, the order type of the first attribute, and the first
     * attribute that disagrees with it.
     */
    public static class MixedOrderException extends TargetDynamentException {

        private static final long serialVersionUID = 4674124150881004466L;

        private String orderExpression;
        private boolean dbOrder;
        private String attributeWithError;

        public MixedOrderException(String orderExpression, boolean dbOrder, String attributeWithError) {
            super(-312, "Error", "can not mix database order and memory order in orderExpression '"
                    + orderExpression + "' - expression uses " + (dbOrder ? "db-structure order" : "memory order")
                    + " but attribute '"
                    + attributeWithError + "' uses the other order type");
            this.orderExpression = orderExpression;
            this.dbOrder = dbOrder;
            this.attributeWithError = attributeWithError;
        }

        public String getOrderExpression() {
            return orderExpression;
        }

        public boolean isDbOrder() {
            return dbOrder;
        }

        public String getAttributeWithError() {
            return attributeWithError;
        }
    }

    /**
     * Builds the Query from the filter through the creator, then adds one ordering per sort
     * attribute. The sort string holds attribute tokens, each optionally followed by an order
     * token. An attribute is ascending only if its own order token, or sortOrder when it has none,
     * is exactly "asc". Example: "title asc price" with a null sortOrder gives title ascending and
     * price descending.
     */
    private static Query createQuery(Filter filter, FilterCreator filterCreator, String sortAttribute, String sortOrder)
            throws MixedOrderException {

        Query result = filterCreator.createQuery(filter, null, true);

        if (!BasicStringTool.isEmptyString(sortAttribute)) {
            sortAttribute = sortAttribute.trim();
            StringTokenizer stringTokenizer = new StringTokenizer(sortAttribute, " ");
            // Null until the first attribute is processed; after that, every attribute must report
            // the same order type as the first.
            Boolean useDbOrder = null;
            while (stringTokenizer.hasMoreTokens()) {
                String token = stringTokenizer.nextToken();

                boolean ascending = "asc".equals(sortOrder);
                // An order token is consumed only when one remains, so a trailing attribute takes
                // sortOrder.
                if (stringTokenizer.hasMoreTokens()) {
                    String order = stringTokenizer.nextToken();
                    ascending = "asc".equals(order);
                }

                // addOrdering reports whether this attribute is ordered by the database. For
                // "title asc price desc", with title database-ordered and price memory-ordered,
                // the second pass throws with useDbOrder true and token "price".
                boolean dbOrder = filterCreator.addOrdering(result, token, ascending);

                if (useDbOrder == null) {
                    useDbOrder = dbOrder;
                } else {
                    if (useDbOrder != dbOrder) {
                        throw new MixedOrderException(sortAttribute, useDbOrder, token);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the condition for the requested content group, or returns null when none is given.
     * Only the first "|"-separated entry counts, e.g. "news|archive" matches "news" alone; a
     * string made only of separators yields no token and so null. With a target index, every field
     * path starts with Field(0).
     */
    private static Filter generateContentGroupFilter(boolean uniquess, String contentgroup, TargetIndex targetIndex) {
        Filter result = null;

        if ((contentgroup != null) && (contentgroup.length() != 0)) {

            StringTokenizer strTok = new StringTokenizer(contentgroup, "|");

            // ignore all but one
            if (strTok.hasMoreTokens()) {
                String token = strTok.nextToken();

                // Unique names allow matching on the group name (Field(3)); otherwise the full
                // path is compared (Field(4)).
                if (uniquess) {
                    ContentDirectoryPathSeparator pathSep = new ContentDirectoryPathSeparator(token);
                    if (targetIndex == null) {
                        // without target index
                        result = FilterImpl.and(result, FilterImpl.op(7, new Navigate(
                                        new FieldRef[] {
                                                new Field(2),
                                                new Field(36),
                                                new Field(3)
                                        }
                                ),
                                pathSep.getName()));
                    } else {
                        // with target index

                        result = FilterImpl.and(result, FilterImpl.op(7, new Navigate(
                                        new FieldRef[] {
                                                new Field(0),
                                                new Field(2),
                                                new Field(36),
                                                new Field(3)
                                        }
                                ),
                                pathSep.getName()));
                    }
                } else {
                    ContentDirectoryPathSeparator pathSep = new ContentDirectoryPathSeparator(token);

                    if (targetIndex == null) {
                        // without target index

                        result = FilterImpl.and(result, FilterImpl.op(7, new Navigate(
                                        new FieldRef[] {
                                                new Field(2),
                                                new Field(36),
                                                new Field(4)
                                        }
                                ),
                                pathSep.getFullPath()));
                    } else {
                        // with target index
                        result = FilterImpl.and(result, FilterImpl.op(7, new Navigate(
                                        new FieldRef[] {
                                                new Field(0),
                                                new Field(2),
                                                new Field(36),
                                                new Field(4)
                                        }
                                ),
                                pathSep.getFullPath()));
                    }
                }
            }

        }
        return result;
    }

    /**
     * Collected entry for one content id: its string sort values, their integer readings, the id
     * and the redundant attributes for its record. On the database-order path it only serves
     * duplicate detection and holds no sort values.
     */
    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class Pair {
        String[] stringValue;
        long[] longValue;
        String contentId;
        Map<String, String[]> redudantAttributes;

        public Pair(String[] stringValue, String contentId) {
            this.stringValue = stringValue;
            this.contentId = contentId;
            // Each value is read through toInt with fallback 0 and widened to long; the string is
            // kept alongside so setNumeric can check whether that reading is exact.
            this.longValue = new long[stringValue.length];
            for (int i = 0; i < stringValue.length; i++) {
                longValue[i] = BasicStringTool.toInt(stringValue[i], 0);
            }
        }

        /**
         * Narrows the caller's flags in place: a column stays numeric only while the long rendered
         * back to text equals the stored string. Example: "42" keeps the flag, "042" clears it
         * because 42 renders as "42", and a placeholder such as "rde:unordered0" always clears it.
         */
        public void setNumeric(boolean[] numeric) {
            for (int i = 0; i < numeric.length; i++) {
                numeric[i] = numeric[i] & Long.toString(longValue[i]).equals(stringValue[i]);
            }
        }
    }

    /**
     * Orders Pairs column by column, and the first column that differs decides. Numeric columns
     * compare their long readings and other columns use String.compareTo; a descending column
     * negates the result. Example, ascending numeric: 5 vs 12 gives 5 - 12 = -7, so 5 sorts first;
     * with desc the sign flips and 12 comes first.
     */
    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class PairComparator implements Comparator<Pair> {
        /**
         * Both arrays are held by reference; numeric is the same array the Pairs narrowed during
         * collection.
         */
        private boolean[] desc;
        private boolean[] numeric;

        public PairComparator(boolean[] numeric, boolean[] desc) {
            this.desc = desc;
            this.numeric = numeric;
        }

        @Override
        public int compare(Pair o1, Pair o2) {
            int result = 0;
            // must be a total order that is reverseable
            for (int i = 0; result == 0 && i < desc.length; i++) {
                if (numeric[i]) {
                    result = (int) (o1.longValue[i] - o2.longValue[i]);
                } else {
                    // Placeholders also compare as strings, so contents missing a value are placed
                    // among the others by their placeholder text.
                    result = o1.stringValue[i].compareTo(o2.stringValue[i]);
                }
                result = desc[i] ? -result : result;
            }
            return result;
        }

    }

}
