/*
 * Holds one search query's result as a cache entry and builds per-session, chunked XML views of
 * it. newInstance builds the entry and at once parses or translates the original query into the
 * effective query, query tree and highlight words. The first getContentChunk call runs
 * executeQuery under a write lock keyed by the cache key, which fills the shared record list, hit
 * count and must-confirm flags. Each session then gets its own table in sessionResults: confirmed
 * record indexes, a status per hit and a count of unmatched contents. A confirmation callback
 * extends this table before the chunk's display items are fetched and turned into elements.
 * Estimated sizes are added to the entry as records and session tables appear, and taken off when
 * a session is removed.
 */
package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.searchservice.api.SearchServer;
import com.weldero.deliveryserver.searchservice.api.query.FacetTreeNode;
import com.weldero.deliveryserver.searchservice.api.query.QueryTreeNode;
import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import com.weldero.deliveryserver.taskqueue.model.ErrorRecord;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContext;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContextImpl;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.lock.impl.LocalLockService;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.xmaps.cache.SearchEngineResultCache;
import de.elvotec.xmaps.content.ContentConstants;
import de.elvotec.xmaps.content.displayitem.ContentDisplayItem;
import de.elvotec.xmaps.content.displayitem.ContentDisplayItemCacheFetcher;
import de.elvotec.xmaps.content.displayitem.ContentDisplayItemHelper;
import de.elvotec.xmaps.content.displayitem.DisplayItemCacheInfo;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.dynament.TargetDynamentResultImpl;
import de.elvotec.xmaps.dynament.TargetDynamentResultItemImpl;
import de.elvotec.xmaps.dynament.TargetDynamentUtils;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.searchengine.parser.ArexeraExpressionParser;
import de.elvotec.xmaps.searchengine.parser.CisQueryTranslator;
import de.elvotec.xmaps.searchengine.parser.CisToVerityTranslator;
import de.elvotec.xmaps.searchengine.parser.DoNothingExpressionParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Description: cache entry holding the result of a search query and the session specific views on it
 */

@RevisionInfo(revision = "$Revision: 68275 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineResult extends CacheEntry<Object> implements XmlViewable, SearchEngineConstants, ContentConstants {
	/**
	 * Fixed log category for exception traces, kept apart from the type-dependent logger that
	 * getLogger returns.
	 */
	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	/**
	 * Description: the type of the search result
	 */
	public enum SearchType { UNSPEZIFIED, QUERY, TARGET, REPOSITORY, TAG_TARGET }

	/**
	 * Label prefix for response-timer transactions and debug lines; REPOSITORY and UNSPEZIFIED
	 * results get an empty prefix.
	 */
	public String getRttPrefix() { if (type == SearchType.TARGET) return "TargetDM "; else if (type == SearchType.QUERY) return "SearchEngine "; else if (type == SearchType.TAG_TARGET) return "Tagging target"; else return ""; }
	/**
	 * Looks the logger up on every call from the result type; REPOSITORY and UNSPEZIFIED fall
	 * through to the query category.
	 */
	public Logger getLogger() {switch (type) {
		case TARGET: return LoggerFactory.getLogger(LoggerConstants.TARGETDM);
		case QUERY:  return LoggerFactory.getLogger(LoggerConstants.QUERY); 	//<-- fulltext
		case TAG_TARGET: return LoggerFactory.getLogger(LoggerConstants.TAGGING);
		default:     return LoggerFactory.getLogger(LoggerConstants.QUERY); 	//<-- fulltext
		}}

	// size estimations
	public static final int SIZE_ESTD_CONTENTELEMENT = 1000;
	/**
	 * Added once for each session's confirmed-index list created in getContentChunk, and
	 * subtracted again in removeSession.
	 */
	public static final int SIZE_ESTD_HASHTABLE = 300;
	/**
	 * Multiplied by the full record count after executeQuery, error records included; for example
	 * 40 records add 20000 to the entry size.
	 */
	public static final int SIZE_ESTD_CONTENTNAMEANDMETAINFOS = 500;

	/**
	 * Passed as translate's modus: true only parses an expression that is already translated,
	 * false translates the end-user expression for the engine.
	 */
	private static final boolean PARSE_EXPRESSION = true;
	private static final boolean TRANSLATE_EXPRESSION = false;

	/**
	 * Shared with the translators and fetchers and changed in place: the effective query and query
	 * tree are written back, and the content-cached include mode is removed.
	 */
	protected SearchArgs searchArgs;             // all arguments used for the query

	private final SearchType type;               // the type of the search result
	/**
	 * Filled from the logger's "content" MDC value each time executeQuery starts.
	 */
	private String contentId = "<unknown>";              // the id of the target content (used for error trace)

	/**
	 * Replaced by a reported error record found at the tail of the records; isToBeCached and the
	 * result element's error attributes read it.
	 */
	protected ErrorRecord error;

	/**
	 * Gets the constructor's raw session id and, later, "login:id" keys from getContentChunk; its
	 * size is the session count.
	 */
	private final Set<String> visitingSessions = new HashSet<String>(); // identifiers of all sessions that accessed this result.

	/**
	 * Read and written only through the synchronized accessors; executeQuery tests it again after
	 * taking the lock, so the query runs once per entry.
	 */
	protected boolean queryExecuted;               // query has been executed
	/**
	 * Incremented once per getContentChunk call, under this object's monitor.
	 */
	protected int accessCounter;                   // counts the number of times the query result is accessed. may be used for determining when to clear cache.

	/**
	 * init puts an empty result here, so the getters work before the query runs; executeQuery
	 * replaces it.
	 */
	private SearchQueryResult searchQueryResult;   // the search engine query result
	/**
	 * Number of records in front of any trailing error records, so error records never count as
	 * hits.
	 */
	protected int numberOfHits;                    // the examined hitcount.
	/**
	 * One flag per hit, all set to true once the query has run; handed to every session's
	 * confirmation callback.
	 */
	private boolean[] mustConfirm;                 // map used to identify not yet confirmed documents.
	/**
	 * Set by translate from the translator's word list; given to the fetchers, and part of the
	 * display-item key only when highlighting is switched on.
	 */
	private List<String> highlightWords;           // the list of words to be highlighted

	// Session specific informations.
	private Map<String, Map<String, Object>> sessionResults;

	/**
	 * Key of the session's list of confirmed record indexes; list position equals the position
	 * shown to that session.
	 */
	private static final String SESSIONINFO_CONTENTINDEX = "contentindex";
	/**
	 * Key of the session's int array of one status per hit, filled by the confirmation callback.
	 */
	private static final String SESSIONINFO_CONTENTCONFIRMATIONSTATUS = "contentconfirmationstatus";
	/**
	 * Key of the boxed running count of contents that failed constraints; it is put back after
	 * each update because Integer is immutable.
	 */
	private static final String SESSIONINFO_NROFCONTENTSWITHUNMATCHEDCONSTRAINTS = "nrofcontentswithunmatchedconstraints";

	

	// Convenience methods to reuse expression parser.
	public static SearchEngineResult newInstance(SearchEngineResult.SearchType serType, String sessionId, SearchArgs args) {
		// The expression is prepared right after construction, so the effective query, query tree
		// and highlight words are in place before any chunk request runs the query.
		SearchEngineResult result = new SearchEngineResult(serType, sessionId, args, true);
		result.prepareExpression();
		return result;
	}

	/**
	 * Chooses the translate mode from the translated flag. An untranslated non-null query is
	 * translated; an untranslated null query leaves the effective query null; an already
	 * translated one is only parsed. translate may return null, for example in translate mode for
	 * AREXERA, where no translator class is listed, and that null becomes the effective query.
	 */
	public void prepareExpression() {
		String queryExpression = searchArgs.getOriginalQuery();

		if (!BasicStringTool.isPositive(searchArgs.getTranslated())) {
			if (queryExpression != null) {
				queryExpression = translate(queryExpression, TRANSLATE_EXPRESSION);
  		}
		} else
			// already translated
			queryExpression = translate(queryExpression, PARSE_EXPRESSION);

		// Always overwrites the effective query, so calling this twice re-derives it from the
		// untouched original query.
		searchArgs.setEffectiveQuery(queryExpression);
	}

	//-------------------------------------------------------------------------
	public SearchEngineResult(SearchType serType, String sessionId, SearchArgs args, boolean b) {
		// Resets every mutable field first, so the fields set below are not overwritten.
		init();
		this.type = serType;
		searchArgs = args;

		// Records the raw id here, while getContentChunk records "login:id" keys, so the first
		// visitor may appear under both forms.
		visitingSessions.add(sessionId);

		// the content-cached include mode is ignored here
		if (searchArgs.getIncludeModeMap().get("content-cached") != null) {
			searchArgs.getIncludeModeMap().remove("content-cached");
		}

		// error is never null after construction, so getContentChunk and isToBeCached dereference
		// it without a check.
		error = new ErrorRecord();
	}

	private void init() {
		queryExecuted = false;
		accessCounter = 0;
		searchQueryResult = new SearchQueryResult();
		numberOfHits = 0;
		highlightWords = null;
		mustConfirm = null;
		sessionResults = new ConcurrentHashMap<String, Map<String, Object>>();
	}

	/**
	 * Returns 0 whatever newThread is.
	 */
	public long externalizeValue(boolean newThread) {	return 0; }

	//-------------------------------------------------------------------------
	/**
	 * Description: executes the query and sets variables
	 */
	public void executeQuery(Session aSession) {
		// The MDC content id is taken even when the query has already run and the call returns
		// early.
		contentId = getLogger().mdcGet("content");
		getLogger().info("Fulltext executeQuery, first=" + isQueryExecuted(), toString());
		ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"SearchEngineResult.executeQuery", getRttPrefix(), " Query"} );
		// Locks the resource named by the cache key, so concurrent first requests for the same
		// query on this node run one after the other.
		final SearchEngineResultURN resource = new SearchEngineResultURN(getKey());
		try {
			LocalLockService.getInstance().lock(resource, LockType.WRITE);
			// Another thread may have run the query while this one waited for the lock; in that
			// case the existing result is kept.
			if (isQueryExecuted())  // repeat test after lock ok \\
				return;
			searchQueryResult = new SearchQueryResult();

			// TARGET queries only replace the record list of a fresh result. Other engines return
			// a whole result object, which can carry categories and raw sections as well.
			if (SearchEngineConstants.EngineType.TARGET == searchArgs.getSearchEngineName())
				searchQueryResult.setDocumentRecords(TargetDynamentUtils.getQueryResultAsList(searchArgs));
			else
				searchQueryResult = SearchEngineUtils.getQueryResultAsList(aSession, searchArgs);

			ResponseTimer.endTransaction(rtt);

			// The hit count excludes trailing error records, but the size estimate below is based
			// on every record.
			numberOfHits = determineNrOfHits(searchQueryResult.getDocumentRecords());
			incSize(searchQueryResult.getDocumentRecords().size()*SIZE_ESTD_CONTENTNAMEANDMETAINFOS);

			if (getLogger().isTraceEnabled()) { // for tracing
				for (int i = 0; i < numberOfHits; i++)
					getLogger().trace("Fulltext content found {}", searchQueryResult.getDocumentRecords().get(i).getCntID());
			}

			// The flags are filled in a local array and then published by one reference
			// assignment, so no reader sees a half-filled array.
			int size = numberOfHits;
			final boolean[] tmpMustConfirm = new boolean[size];
			for (int loop = 0; loop < size; loop++)
				tmpMustConfirm[loop] = true;
			mustConfirm = tmpMustConfirm; // assignment of reference - no copy

			// Set only after all fields are filled; if an exception is thrown it stays false, and
			// the next chunk request tries again.
			setQueryExecuted(true);
		} catch (Exception e) {
			// The exception is logged and not rethrown; the caller then finds the query not
			// executed and no records beyond the empty defaults.
			getLogger().info("SearchEngineResult.excuteQuery key={}", e, getKey());
		} finally {
			// Unlocking in finally releases the lock on the early return and on exceptions too.
			LocalLockService.getInstance().unlock(resource);
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Description: determines the number of hits in received contentrecord list.
	 */
	// error records may be appended at the end of the list. the number of hits is the number of records before them.
	private int determineNrOfHits(List<DocumentRecord> listOfRecords) {
		// Scans from the end for the last record that is not an ErrorRecord and returns its index
		// plus one. For [D, D, E, E] indexes 3 and 2 are errors and index 1 is a document, so 2 is
		// returned. Reported trailing errors overwrite error as the scan goes back, so the
		// lowest-indexed one wins. An empty list, or one made only of error records, gives 0.
		int idx;
		try {
			for (idx = listOfRecords.size() - 1; idx >= 0; idx--) {
				if (!(listOfRecords.get(idx) instanceof ErrorRecord)) { // instanceof catches all error records
					idx ++;
					return idx;
				}
				ErrorRecord errorRecord = (ErrorRecord) listOfRecords.get(idx);
				if (errorRecord.getErrorReported())
					error = errorRecord;
			}
			idx = 0;
		} catch (Exception ex) {
			// Any failure, a null list included, logs critically and yields zero hits.
			getLogger().critical("SearchEngineResult.determineNrOfHits - unknown exception", ex);
			// in this case the search result may be corrupt -> the invalid result should be purged
			idx = 0;
		}

		return idx;
	}


	/**
	 * Description: used to create an uniform key for search result caches
	 */
    @Override
	public String getKey() { return (searchArgs == null) ? "NULL" : searchArgs.getCacheKey(); }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
    @Override
	public String toString() {
		// Unlike getKey, this reads searchArgs without a null check.
		StringBuilder b = new StringBuilder("SearchEngineResultSet ");
		b.append(" searchEngineName=").append(searchArgs.getSearchEngineName());
		b.append(" projectName=").append(searchArgs.getProjectNamesWithDefaultLocales());
		b.append(" localeString=").append(searchArgs.getLocaleString());
		b.append(" queryExpression=").append(searchArgs.getEffectiveQuery());
		b.append(" queryExecuted=").append(isQueryExecuted());
		// Remaining validity in whole seconds, for example 90500 ms left prints 90; it turns
		// negative once the entry has expired.
		b.append(" valid for=").append((getLastValidTime() - System.currentTimeMillis())/1000).append(" sec ");
		b.append(" queryUntranslated=").append(searchArgs.getOriginalQuery());
		if (highlightWords != null)
			b.append(" highlightWords=").append(highlightWords);
		if (visitingSessions != null)
			b.append(" sessions=").append(visitingSessions.size());
		return b.toString();
	}

	//-------------------------------------------------------------------------
	/**
	 * Description: builds the element for one chunk of the result set (chunk number and chunk size),
	 * confirming the contents for the session as needed. Returns null for API calls.
	 */

	public Element getContentChunk(Document document, Session aSession,
			int aChunkno, int aChunksize, String aTagName, String anItemtagName,
			DocumentRequestProtocol drp, DSWebletRequest webletRequest) {
		// Defaults: not a target result, no attribute paths or locale policy, no dmResult (so an
		// element is always built), and confirmSize -1, which sets no minimum number to confirm.
		return getContentChunk(document, aSession, aChunkno, aChunksize,
				aTagName, anItemtagName, drp, false, Collections.<String, String> emptyMap(), null, null, -1, webletRequest, null);
	}

	public Element getContentChunk(Document document, Session aSession,
			int aChunkno, int aChunksize, String aTagName, String anItemtagName,
			DocumentRequestProtocol drp, boolean targetDm,
			Map<String, String> attributePaths, Locale[] localePolicyList,
			TargetDynamentResultImpl dmResult, int confirmSize, WebletRequest webletRequest, String dbStructure) {

		Element resultElement = null;
		// For a dynament API call no element is built; items go into dmResult and the method
		// returns null.
		if (dmResult == null || !dmResult.isApiCall())
		  resultElement = DOMHelper.createElementNS(document, aTagName);

		try {
			ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"SearchEngineResult.getContentChunk", getRttPrefix(), " getChunk"} );

			// Values below 1 are clamped, so chunk 0 or size 0 is read as chunk 1 of size 1.
			if (aChunksize < 1)
				aChunksize = 1;
			if (aChunkno < 1)
				aChunkno = 1;

			// 1-based chunk to 0-based range: chunk 3 of size 10 reads from 20 up to, but not
			// including, 30.
			int readFromIndex = 0;
			if (aChunkno > 1)
				readFromIndex = (aChunkno - 1) * aChunksize;
			int readLastIndex = readFromIndex + aChunksize;
			if (getLogger().isTraceEnabled())
				getLogger().trace("Fulltext getContentChunk chunk=" + aChunkno + "/" + aChunksize  +
					" from=" + readFromIndex + " to=" + readLastIndex + " session=" + aSession.getId(), toString());

			Map<String, Object> sessionInfoTable;
			// Bookkeeping shared by all sessions is done under this object's monitor; sessions are
			// keyed as "login:id".
			synchronized (this) {
				updateLastUseTime(); // @todo: here or in service-call ?
				accessCounter++;

				String sessionKey = aSession.getLogin() + ":" + aSession.getId();
				visitingSessions.add(sessionKey);
				sessionInfoTable = sessionResults.get(sessionKey);
				// The per-session table is created on the first request and kept until
				// removeSession.
				if (sessionInfoTable == null) {
					sessionInfoTable = new ConcurrentHashMap<String, Object>();
					sessionResults.put(sessionKey, sessionInfoTable);
				}
			}

			// The first request runs the query in its own thread; executeQuery takes the lock and
			// checks the flag again.
			if (!isQueryExecuted()) {
				getLogger().debug(getRttPrefix() + " Query ", " execute Query (not cached)");
				executeQuery(aSession); // executed synchronously within this request
			} else {
				getLogger().debug(getRttPrefix() + " Query ", " execute Query (read from cache)");
			}

			Integer nrOfContentsWithUnmatchedConstraints = 0;
			long diffSize = 0;
			try {
				// Holding the session table keeps two requests of the same session from confirming
				// the same range at once.
				synchronized (sessionInfoTable) {
					// Fill session specific result-index table.
					List<Integer> sessionConfirmedIndex = null;
					int[] confirmationStatus = null;
					// Confirmation only takes place when constraints are neither ignored
					// completely nor reduced to permission, and there are records and hits;
					// otherwise sessionConfirmedIndex stays null.
					if (searchArgs.getIgnoreConstraintsMode() != DynaMentConstants.IgnoreConstraintsMode.COMPLETELY &&
							searchArgs.getIgnoreConstraintsMode() != DynaMentConstants.IgnoreConstraintsMode.PERMISSION &&
							searchQueryResult.getDocumentRecords() != null &&
							numberOfHits != 0) {
						sessionConfirmedIndex = ReflectionHelper.cast(sessionInfoTable.get(SESSIONINFO_CONTENTINDEX));
						if (sessionConfirmedIndex == null) {
							sessionConfirmedIndex = new ArrayList<Integer>(3*aChunksize); // guess 3 times the current chunksize
							sessionInfoTable.put(SESSIONINFO_CONTENTINDEX, sessionConfirmedIndex); // !
							diffSize += SIZE_ESTD_HASHTABLE;
						}

						confirmationStatus = (int[])sessionInfoTable.get(SESSIONINFO_CONTENTCONFIRMATIONSTATUS);
						if (confirmationStatus == null) {
							// Sized to the hit count of the first call; an int array starts at 0,
							// which shows as not-evaluated below.
							confirmationStatus = new int[numberOfHits];
							sessionInfoTable.put(SESSIONINFO_CONTENTCONFIRMATIONSTATUS, confirmationStatus); // !!!
						}

						nrOfContentsWithUnmatchedConstraints = (Integer)sessionInfoTable.get(SESSIONINFO_NROFCONTENTSWITHUNMATCHEDCONSTRAINTS);
						if (nrOfContentsWithUnmatchedConstraints == null) {
							nrOfContentsWithUnmatchedConstraints = 0;
							sessionInfoTable.put(SESSIONINFO_NROFCONTENTSWITHUNMATCHEDCONSTRAINTS, 0); // !!!
						}

						int sizeConfirmedIndex = sessionConfirmedIndex.size();
						getLogger().trace("Fulltext getContentChunk read from session specific result Index size={}", sizeConfirmedIndex);

						// fill buffer
						readLastIndex = Math.max(readLastIndex, confirmSize);
						if (confirmSize <= 0)
							confirmSize = Integer.MAX_VALUE;
						// Confirmation runs only when this session has fewer confirmed entries
						// than the range needs.
						if (readLastIndex > sizeConfirmedIndex) {
							ResponseTimeTransaction rttConfirm = ResponseTimer.beginTransaction(new Object[]{"SearchEngineResult.getContentChunk", getRttPrefix(), " Chunk Confirmation"} );
							// Confirmation resumes after the last confirmed record: a confirmed
							// list [0, 2, 5] gives indexConfirmed 3 and indexUnconfirmed 6.
							int indexConfirmed = sizeConfirmedIndex;
							int indexUnconfirmed = 0;
							if (sizeConfirmedIndex > 0)
								indexUnconfirmed = sessionConfirmedIndex.get(sizeConfirmedIndex - 1) + 1;
							// The callback holds references to the session's status array and
							// index list and to mustConfirm, which the confirmation request fills
							// in place.
							SerConfirmationCallback callback = new SerConfirmationCallback();
							callback.init(type, confirmationStatus, indexUnconfirmed, mustConfirm, drp, sessionConfirmedIndex, searchQueryResult, aSession, indexConfirmed, readLastIndex, searchArgs.getIgnoreConstraintsMode(), confirmSize, numberOfHits);
							IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "ConfirmContentForSession", null);
							request.setParameter("confirmationCallback", callback);
							request.setParameter("requestParameter", ParameterHandlerHelper.getHandler(aSession, webletRequest, null, NameBean.REQUEST_BEAN));
							try {
								// A failed confirmation is logged and the chunk is built from
								// whatever had been confirmed up to then.
								aSession.executeIoletRequest(request);
							} catch (Exception ex) {
									logLogger.info("*** Fulltext getContentChunk confirm content error for session={} indexUnconfirmed={}", ex, aSession.getId(), indexUnconfirmed);
							}
							// Unmatched contents are counted only in mode NO, the only mode whose
							// hit total subtracts them.
							if (searchArgs.getIgnoreConstraintsMode() == DynaMentConstants.IgnoreConstraintsMode.NO) {
								nrOfContentsWithUnmatchedConstraints += callback.getNumberOfContentswithUnmatchedConstraints();
								sessionInfoTable.put(SESSIONINFO_NROFCONTENTSWITHUNMATCHEDCONSTRAINTS, nrOfContentsWithUnmatchedConstraints);
							}
							ResponseTimer.endTransaction(rttConfirm);
						}

						// In mode NO a chunk cannot reach past the entries that have been
						// confirmed.
						if (searchArgs.getIgnoreConstraintsMode() == DynaMentConstants.IgnoreConstraintsMode.NO && readLastIndex > sessionConfirmedIndex.size())
							readLastIndex = sessionConfirmedIndex.size();
					}
				if (searchQueryResult.getDocumentRecords() != null && numberOfHits != 0) {
					// Brings the range back to the chunk: from 20, size 10, mode NO with 25
					// confirmed and 100 hits gives an upper bound of 25, so readLastIndex is 25.
					// The confirmSize raise above only affected confirmation.
					int upperBound = searchArgs.getIgnoreConstraintsMode()==DynaMentConstants.IgnoreConstraintsMode.NO ? Math.min(readLastIndex, numberOfHits) : numberOfHits;
					readLastIndex = Math.min(readFromIndex + aChunksize, upperBound);
				} else
					readLastIndex = 0;

				getLogger().trace("Fulltext getContentChunk get the ContentElements from={} to {} {}{}",
						readFromIndex, readLastIndex,
						" ignoreConstraints=", searchArgs.getIgnoreConstraintsMode() +
						" confSize=" + (sessionConfirmedIndex == null ? "none" : sessionConfirmedIndex.size()));

				// Mode used for fetching and keying display items. It stays COMPLETELY except for
				// QUERY results, not in PERMISSION mode, under the INDEX_CONFIRMED policy, where
				// the requested mode passes through.
				DynaMentConstants.IgnoreConstraintsMode effectiveIgnoreConstraintsMode = DynaMentConstants.IgnoreConstraintsMode.COMPLETELY;
				// when permission is activated then no fetch constraints must be selected
				if(searchArgs.getIgnoreConstraintsMode() != DynaMentConstants.IgnoreConstraintsMode.PERMISSION &&
				   type == SearchType.QUERY) { // @todo... what about other types, e.g. TAGTARGET ?!
					ConstraintPolicy constraintPolicy = SearchEngineUtils.getConstraintPolicy();
					switch (constraintPolicy) {
					case INDEX_CONFIRMED:
						effectiveIgnoreConstraintsMode = searchArgs.getIgnoreConstraintsMode();
					break;
					default:
						effectiveIgnoreConstraintsMode = DynaMentConstants.IgnoreConstraintsMode.COMPLETELY;
					}
				}

				int countNewDisplayItems = 0;
				int countCachedDisplayItems = 0;
				// Starting at readFromIndex makes the "hit" attribute 1-based over the whole
				// result: the first item of chunk 3 of size 10 gets hit 21.
				int hitCounter = readFromIndex;

				// Get the ContentElements
				String constraintsValue = null; // constraints="no-constraints | matched | not-matched | not-evaluated | permission"
				// COMPLETELY and PERMISSION give the same constraints value for every item; the
				// other modes read it from each hit's confirmation status.
				boolean doSetConstraintsValueIndividually = false;
				if (searchArgs.getIgnoreConstraintsMode() == DynaMentConstants.IgnoreConstraintsMode.COMPLETELY )
					constraintsValue = "not-evaluated";
				else if (searchArgs.getIgnoreConstraintsMode() == DynaMentConstants.IgnoreConstraintsMode.PERMISSION)
				  constraintsValue = "permission";
				else
					doSetConstraintsValueIndividually = true;

				for (int loop = readFromIndex; loop < readLastIndex; loop++) {
					String contentName_PX = null;
					int indexDisplayed = -1;
					DocumentRecord currentHit;
					try {
						// In modes other than NO the shown position is the record index; in mode
						// NO it is looked up in the session's confirmed list.
						if (searchArgs.getIgnoreConstraintsMode() != DynaMentConstants.IgnoreConstraintsMode.NO)
							indexDisplayed = loop;
						else if (sessionConfirmedIndex != null) {
							if (loop >= sessionConfirmedIndex.size()) {
							  getLogger().info("Fulltext getContentChunk get the ContentElements from=" + readFromIndex + " to " + readLastIndex,
										" no confirmed entry for index=" + loop + " confSize=" + sessionConfirmedIndex.size());
								continue;
							}
							indexDisplayed = sessionConfirmedIndex.get(loop);
						}
						currentHit = searchQueryResult.get(indexDisplayed);
						String projectId = currentHit.getPrjID();
						String currentContentId = currentHit.getCntID();
						// The "project/content" name is built only when both ids exist; without it
						// the hit is not added to the request protocol below.
						if (projectId != null && currentContentId != null) {
							contentName_PX = projectId + "/" + currentContentId;
							String contentName_PXL = contentName_PX + "/" + currentHit.getLangID();
								getLogger().trace("Fulltext get loop=" + loop + " indexDisplayed=" + indexDisplayed, "name=" + contentName_PXL);
						} else
								getLogger().trace("Fulltext get null in prjId or cntId -> loop=" + loop + " projectId=" +  projectId, "contentId=" + currentContentId);

					} catch (Exception ex) {
						logLogger.info("", ex);
						if (getLogger().isInfoEnabled()) {
							if (!getLogger().isTraceEnabled())
							  getLogger().info("Fulltext getContentChunk get the ContentElements from=" + readFromIndex + " to " + readLastIndex,
									" confSize=" + (sessionConfirmedIndex == null ? "none" : sessionConfirmedIndex.size()));
							logLogger.trace("*** Fulltext getContentChunk index bound warning. session={} loop={}", ex, aSession.getId(), loop);
						}
						// Any failure while looking up a hit skips only that item.
						continue; // ignore this item and get next
					}

					if (currentHit.isExternal()) {
						constraintsValue = "not-evaluated";
					} else {
						if (doSetConstraintsValueIndividually) {
							// Status codes map to text as the switch shows: 9 no-constraints, 10
							// matched, 11 not-matched; 0 (never confirmed) and any other value
							// give not-evaluated.
							int confStatus = confirmationStatus[indexDisplayed];
							switch (confStatus) {
							case 9:
								constraintsValue = "no-constraints";
							break;
							case 10:
								constraintsValue = "matched";
							break;
							case 11:
							  constraintsValue = "not-matched";
							break;
							default:
								constraintsValue = "not-evaluated";
							break;
							}
						}
					}

					// processing the result item
					// case for dynamentapi ..
					if (dmResult != null && dmResult.isApiCall()) {
						// API calls get a result item built straight from the record; it is marked
						// cached when the dmResult caching time is positive.
						TargetDynamentResultItemImpl resultItem = new TargetDynamentResultItemImpl(dmResult.getCachingtime() > 0,
								constraintsValue,
								currentHit.getPrjID(),
								currentHit.getCntID(),
								aSession,
								searchArgs.getRedundantAttributePaths(),
								currentHit.getAttributes(),
								LocaleUtils.newLocale(currentHit.getLangID()));
						dmResult.addResultItem(resultItem);
					} else {
						
				DisplayItemCacheInfo displayItemCacheInfo = getContentElement(document, aSession, currentHit, anItemtagName,
						effectiveIgnoreConstraintsMode,
						constraintsValue,
						attributePaths,
						searchArgs.getRedundantAttributePaths(),
						localePolicyList,
						webletRequest,
						Boolean.valueOf(dmResult != null && dmResult.getCachingtime() > 0),
						dbStructure);
						
						// The display item may be shared through the cache, so it is locked while
						// its metadata and content are deep-imported into this document; the
						// imported copies are then changed, not the cached nodes.
						ContentDisplayItem cachedCdi = displayItemCacheInfo.getDisplayItem();
						ContentDisplayItem cdi = new ContentDisplayItem();
						Element childItemElement = null;

						if (cachedCdi != null) {
							synchronized (cachedCdi) {
								cdi.setDrp(cachedCdi.getDrp());
								String subTagMetaInfo = searchArgs.getIncludeModeMap().get("metainfo");
								childItemElement = (Element) document.importNode(cachedCdi.getMetadata(), true);
								ContentDisplayItemHelper.createMetaDataElements(currentHit, childItemElement, subTagMetaInfo, searchArgs.getMetainfoMap());
								Element childContentElement = null;
								if (cachedCdi.getContent() != null)
									childContentElement = (Element) document.importNode(cachedCdi.getContent(), true);
								cdi.setContent(childContentElement);
								// The counts feed only the debug line after the loop.
								if (displayItemCacheInfo.isFromCache())
								  countCachedDisplayItems++;
								else
									countNewDisplayItems++;
							}
						}

						// When no display item came back, nothing is appended for this hit.
						if (childItemElement != null) {
							// initialization of a DocumentRequestProtocol
							if (drp != null && contentName_PX != null) {
							  Locale locale = null;
							  // The locale for the request protocol comes from the item's "locale"
							  // child, if one exists; otherwise null is recorded.
							  Node localeChild = DOMHelper.getChildElementByName(childItemElement, "locale");
							  if (localeChild != null) {
							    String localeText = DOMHelper.getTextValueFromElement(localeChild);
							    locale = LocaleUtils.newLocale(localeText);
							  }

								drp.addIncludedContentXML(currentHit.getPrjID(), currentHit.getCntID(), locale);
							}

							// activating "cached" -> adding cachedelements
							String subTagname = searchArgs.getIncludeModeMap().get("content");
							if (subTagname != null) {
								Element contentElement = cdi.getContent();
								if (contentElement != null) {
									String contentTagName = contentElement.getNodeName();
									if (contentTagName.equalsIgnoreCase("notag") || contentTagName.isEmpty())
										DOMHelper.appendChildren(childItemElement, contentElement.getChildNodes());
									else
										childItemElement.appendChild(childItemElement.getOwnerDocument()
												.importNode(contentElement, true));
								}
							}

							// local processing, copy the child elements of ContentElement
							if (!anItemtagName.equalsIgnoreCase("notag") && anItemtagName.length() > 0) {
								
								// create result element
								Element renamedElement = DOMHelper.createElementNS(document, anItemtagName);
								DOMHelper.appendChildren(renamedElement, childItemElement.getChildNodes());
								if(resultElement!=null) {
								  resultElement.appendChild(renamedElement);
								}

								// activating targetDm
								if (targetDm) {
									// For target results the item element's attributes are copied
									// onto the renamed element, keeping their namespaces.
									NamedNodeMap nnm = childItemElement.getAttributes(); // !
									for (int i = 0; i < nnm.getLength(); i++) {
										Attr attr = (Attr)nnm.item(i);
										renamedElement.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
									}
								}

								// Construct result view
								hitCounter++;
								// The hit number counts only renamed items; a "notag" item tag
								// appends children straight to the result and leaves the counter
								// unchanged.
								renamedElement.setAttribute("hit", Integer.toString(hitCounter));
								renamedElement.setAttribute("project", currentHit.getPrjID());
								renamedElement.setAttribute("name", currentHit.getCntID());
								renamedElement.setAttribute("locale", currentHit.getLangID());
								renamedElement.setAttribute("constraints", constraintsValue);

							} else
								DOMHelper.appendChildren(resultElement, childItemElement.getChildNodes());
						}
					}
				} // for all elements
						if (getLogger().isDebugEnabled())
						  getLogger().debug(getRttPrefix() + "Fulltext getContentElement - newDisplayItems:" + countNewDisplayItems + " cachedDisplayItems:" + countCachedDisplayItems);
				}//synchronized(sessionInfoTable) {
			} finally {
					// The size estimate is updated in finally, so tables created before an
					// exception are still counted.
					if (diffSize != 0) incSize(diffSize);
			}

			int hitSize = 0;
			if (searchQueryResult.getDocumentRecords() != null) {
				// In mode NO the total leaves out the unmatched contents found so far: 100 hits
				// with 7 unmatched report 95.
				hitSize = searchArgs.getIgnoreConstraintsMode()==DynaMentConstants.IgnoreConstraintsMode.NO
										? numberOfHits - nrOfContentsWithUnmatchedConstraints
										: numberOfHits;
			}

			// Math.max keeps a negative difference from reaching the chunk calculation.
			int[] chunkinfo = XmlDynamentHelper.getChunkinfo(aChunkno, aChunksize, Math.max(0, hitSize));
			
			if (dmResult != null) {
				int lastChunk = 0;
				
				// Last chunk number by rounding up: 95 hits at size 10 give ((95 - 1) / 10) + 1 =
				// 10; a total of 0 gives chunk 0.
				if (chunkinfo[0] > 0)
					lastChunk = ((chunkinfo[0] - 1) / chunkinfo[1]) + 1;
				
				dmResult.setHitInfo(chunkinfo[2], lastChunk, chunkinfo[0]);
			}

			if (resultElement != null) {
				// add attributes
				String searchEngineName = getSearchEngineName();
				resultElement.setAttribute("searchengine", searchEngineName);
				resultElement.setAttribute("project", searchArgs.getProjectNames());
				resultElement.setAttribute("locale", searchArgs.getLocaleString());
				XmlDynamentHelper.addChunkInfo(resultElement, chunkinfo);
				resultElement.setAttribute("highlight", BasicStringTool.isPositive(searchArgs.getDoHighlight()) ? "yes" : "no");
				resultElement.setAttribute("maxhits", searchArgs.getMaxHits());
				resultElement.setAttribute("sortorder", searchArgs.getSortorder());
				resultElement.setAttribute("sortedby", searchArgs.getSortedby());
				resultElement.setAttribute("include-mode", searchArgs.getIncludeModeString());
				// The error attributes reflect the record chosen in determineNrOfHits;
				// error-engine is added only for a reported error.
				resultElement.setAttribute("error",DocumentRecordUtils.getErrorCode(error));
				if (error.getErrorReported())
				{
					resultElement.setAttribute("error-engine",
							DocumentRecordUtils.getAttribute(error, "error-engine"));
				}
				if (searchArgs.getContextTagsString() != null) {
					resultElement.setAttribute("context-tags", searchArgs.getContextTagsString());
					resultElement.setAttribute("context-mode", searchArgs.getContextMode());
				}
				if (searchArgs.getMetainfoString() != null)
					resultElement.setAttribute("metainfo", searchArgs.getMetainfoString());
				resultElement.setAttribute("repository", searchArgs.getExternalIndexesString());
				resultElement.setAttribute("external-only", searchArgs.getExternalIndexesOnly());
				resultElement.setAttribute("connector", searchArgs.getConnector());
				if (!StringUtils.isEmptyString(searchArgs.getFacet()))
					resultElement.setAttribute("facet", searchArgs.getFacet());

				// the query as sent to the search engine
				if (!targetDm && !aTagName.trim().equalsIgnoreCase("notag")) {
					// Without a query tree the original query is shown as native, otherwise as
					// CIS; both carry the original text as CDATA.
					if (searchArgs.getQueryTree() == null) {
						Element cisQueryElem = document.createElementNS("http://www.elvotec.de/rde/ns/dm", "rde-dm:query-native");
						cisQueryElem.appendChild(document.createCDATASection(searchArgs.getOriginalQuery()));
						resultElement.appendChild(cisQueryElem);
					} else {
						Element cisQueryElem = document.createElementNS("http://www.elvotec.de/rde/ns/dm", "rde-dm:query-cis");
						cisQueryElem.appendChild(document.createCDATASection(searchArgs.getOriginalQuery()));
						resultElement.appendChild(cisQueryElem);
					}
				}

				// add categories
				Element categories = searchQueryResult.categoriesToElement();
				if (categories != null) {
					// The categories element belongs to the shared result, so it is locked while a
					// deep copy is imported.
					synchronized (categories) {
						resultElement.appendChild(document.importNode(categories, true));
					}
					// add active facet constraints
					if (searchArgs.getQueryTree() != null && searchArgs.getQueryTree().getType() == QueryTreeNode.Type.FACET) {
						// Constraints of the form "category:facet" are split at the first colon
						// and grouped by category; entries without a colon are dropped. Because
						// the map is a HashMap, the category order in the output is not fixed.
						FacetTreeNode facetTreeNode = (FacetTreeNode) searchArgs.getQueryTree();
						Map<String, List<String>> categoriesMap = new HashMap<String, List<String>>();
						for (String facetConstraint : facetTreeNode.getFacetConstraints()) {
							int index = facetConstraint.indexOf(':');
							if (index > -1) {
								String categorieName = facetConstraint.substring(0, index);
								String facetName = facetConstraint.substring(index + 1);
								List<String> facetConstraints = categoriesMap.get(categorieName);
								//create list if not exists
								if (facetConstraints == null) {
									facetConstraints = new ArrayList<String>();
									categoriesMap.put(categorieName, facetConstraints);
								}
								//add
								facetConstraints.add(facetName);
							}
						}
						//render xml
						Element activeFacetConstraints = document.createElement("active-categories");
						resultElement.appendChild(activeFacetConstraints);
						for (Map.Entry<String, List<String>> entry : categoriesMap.entrySet()) {
							Element categorieElement = document.createElement("category");
							categorieElement.setAttribute("name", entry.getKey());
							activeFacetConstraints.appendChild(categorieElement);
							for (String facetConstraint : entry.getValue()) {
								Element facetElement = document.createElement("facet");
								categorieElement.appendChild(facetElement);
								// The quote characters given here are passed to removeDelimiter
								// before the facet name is written.
								String value = BasicStringTool.removeDelimiter(facetConstraint, "\"'");
								facetElement.setAttribute("name", value);
								categorieElement.appendChild(facetElement);
							}
						}
					}
				}
				// add any other stuff
				List<Element> rawResultSections = searchQueryResult.getRawResultSections();
				if (rawResultSections != null) {
					// Raw sections are shared by all sessions, so they are locked while they are
					// imported.
					synchronized (rawResultSections) {
						Iterator<Element> sectionIter = rawResultSections.iterator();
						while (sectionIter.hasNext())
							resultElement.appendChild(document.importNode(sectionIter.next(), true));
					}
				}
			}
			ResponseTimer.endTransaction(rtt);
		} catch (Exception e) {
			// Any exception is logged; the element built so far is still returned, or null for API
			// calls.
			getLogger().critical("SearchEngineResult.getContentChunk - unexpected Exception", e);
		}

		return resultElement;
	}

	public DisplayItemCacheInfo getContentElement(Document document, Session aSession, DocumentRecord currentHit, String itemtag, DynaMentConstants.IgnoreConstraintsMode ignoreConstraintsMode,
			Map<String, String> attributePaths, Locale[] localePolicyList,
			WebletRequest webletRequest, String dbStructure) {
		// Passes no preliminary constraint result, so the fetcher gets neither the redundant
		// attribute paths nor the caching flag.
		return getContentElement(document, aSession, currentHit, itemtag, ignoreConstraintsMode,
				null, attributePaths, null, localePolicyList, webletRequest, null, dbStructure);
	}

	public DisplayItemCacheInfo getContentElement(Document document, Session aSession, DocumentRecord currentHit,
			String itemtag, DynaMentConstants.IgnoreConstraintsMode ignoreConstraintsMode, String preliminaryConstraintEvaluationResult,
			Map<String, String> attributePaths, List<String> redundantAttributePaths, Locale[] localePolicyList,
			WebletRequest webletRequest, Boolean doCacheDisplayItemCacheInfo, String dbStructure)
	{
		DisplayItemCacheInfo displayItemCacheInfo;
		// External hits bypass the display-item cache: each call fetches them again and reports
		// them as not from the cache.
		if (currentHit.isExternal()) {
			// contentdisplayitem-cache is not used for external contents
			ObjectFetchingContext fetchingContext = new ObjectFetchingContextImpl(8, aSession);
			fetchingContext.putValue("rdeVariantSelectionRequest", webletRequest);
			fetchingContext.putValue("rdeVariantSelectionSession", aSession);
			fetchingContext.putValue("currentHit", currentHit);
			fetchingContext.putValue("searchArgs", searchArgs);
			fetchingContext.putValue("rttPrefix", getRttPrefix());
			fetchingContext.putValue("document", document);
			fetchingContext.putValue("highlightWords", highlightWords);
			fetchingContext.putValue("logCategory", getLogger());
			fetchingContext.putValue("ignoreConstraintsMode", ignoreConstraintsMode);
			fetchingContext.putValue("attributePaths", attributePaths);
			fetchingContext.putValue("itemtag", itemtag);
			fetchingContext.putValue("localePolicyList", localePolicyList);
			fetchingContext.putValue("searchEngineTagStorageProject", searchArgs.getTagStorageProject());
			ContentDisplayItemCacheFetcher fetcher = new ContentDisplayItemCacheFetcher();
			fetchingContext.setExternalFetcher(fetcher);
			ContentDisplayItem resultElement = (ContentDisplayItem)fetcher.fetchObject(fetchingContext);
			displayItemCacheInfo = new DisplayItemCacheInfo(resultElement, false);
		} else {
			String contentKey = currentHit.getCntID();
			String projectKey = currentHit.getPrjID();
			String localeKey = currentHit.getLangID();

			// Highlight words enter the key only when doHighlight equals "true" ignoring case, so
			// with highlighting off the same display item is shared whatever the words are.
			List<String> highlightedWordsEffective = "true".equalsIgnoreCase(searchArgs.getDoHighlight())
					? highlightWords : null;

			// the current handling of dbstructure and the element itemtag simplifies the key creation
			// to guarantee the uniqueness of the keys ..
			String key = ObjectNamingKeyUtils.createContentDisplayItemCacheKey(searchArgs, type, projectKey, contentKey, localeKey, attributePaths, highlightedWordsEffective, ignoreConstraintsMode, dbStructure);
			ObjectNamingService objectNamingService = ObjectNamingService.getInstance();

			boolean fromCache = true;
			ObjectFetchingContextImpl fetchingContext = new ObjectFetchingContextImpl(8, aSession);
			fetchingContext.putValue("rdeVariantSelectionRequest", webletRequest);
			fetchingContext.putValue("rdeVariantSelectionSession", aSession);
			// Fetched items are bound for reuse only while the search result cache is active.
			fetchingContext.setBindEnabled(SearchEngineResultCache.getInstance().isActive());
			// The lookup context holds only the request and session; the full fetching context is
			// built only on a miss.
			ContentDisplayItem resultElement = (ContentDisplayItem)objectNamingService.lookup(key, fetchingContext);
			if (resultElement == null) {
				fetchingContext.putValue("currentHit", currentHit);
				fetchingContext.putValue("searchArgs", searchArgs);
				fetchingContext.putValue("rttPrefix", getRttPrefix());
				fetchingContext.putValue("document", document);
				fetchingContext.putValue("highlightWords", highlightWords);
				fetchingContext.putValue("logCategory", getLogger());
				fetchingContext.putValue("ignoreConstraintsMode", ignoreConstraintsMode);
				fetchingContext.putValue("attributePaths", attributePaths);
				fetchingContext.putValue("itemtag", itemtag);
				fetchingContext.putValue("localePolicyList", localePolicyList);
				fetchingContext.putValue("searchEngineTagStorageProject", searchArgs.getTagStorageProject());
				// These three values are passed only when a preliminary constraints result exists,
				// which is the path getContentChunk takes.
				if (preliminaryConstraintEvaluationResult != null) {
					fetchingContext.putValue("preliminaryConstraintEvaluationResult", preliminaryConstraintEvaluationResult);
					fetchingContext.putValue("doCacheDisplayItemCacheInfo", doCacheDisplayItemCacheInfo);
					fetchingContext.putValue("redundantAttributePaths", redundantAttributePaths);

				}
				ContentDisplayItemCacheFetcher fetcher = new ContentDisplayItemCacheFetcher();
				fetchingContext.setExternalFetcher(fetcher);
				fromCache = false;
				resultElement = (ContentDisplayItem)objectNamingService.fetch(key, fetchingContext);
			}
			displayItemCacheInfo = new DisplayItemCacheInfo(resultElement, fromCache);
		}
		return displayItemCacheInfo;

	}
	// -------------------------------------------------------------------------
	// Informations
	//-------------------------------------------------------------------------
	public int getAccessCounter() { return accessCounter; }
	public int getNumberOfSessions() { int result = 0; if (visitingSessions != null) result = visitingSessions.size(); return result;}
	public int getNumberOfContents() { if (searchQueryResult.getDocumentRecords() == null) return 0; else return numberOfHits; }
	/**
	 * Takes a raw record index, not a session's confirmed position.
	 */
	public String getContentName(int index) { return searchQueryResult.get(index).getCntID(); }
	/**
	 * The id must be in the same form as the sessionResults key, "login:id", or the session table
	 * stays. The size is reduced only when an index list existed, matching the amount added in
	 * getContentChunk. Returns the number of sessions left.
	 */
	public int removeSession(String sessionId) {
		if (visitingSessions != null)
			visitingSessions.remove(sessionId);

		// Remove Session specific informations if reference table already exists.
		if (sessionResults != null) synchronized (sessionResults) {
			Map<String, Object> sessionInfoTable = sessionResults.get(sessionId);
			if (sessionInfoTable != null) {
				long diffSize = 0;
				List sessionConfirmedIndex = (List)sessionInfoTable.get(SESSIONINFO_CONTENTINDEX);
				if (sessionConfirmedIndex != null)
					diffSize -= SIZE_ESTD_HASHTABLE;
				if (diffSize != 0) incSize(diffSize);
			}
			sessionResults.remove(sessionId);
		}

		return getNumberOfSessions();
	}

	//-------------------------------------------------------------------------
	public long getValidSeconds() { long result = (getLastValidTime() - System.currentTimeMillis())/1000; return result; }

	//-------------------------------------------------------------------------
	// returns the translator class for the engine, or null if the engine needs no translation
	private String getTranslatorClassName(EngineType aEngine, boolean modus) {
		// Parse mode gives the AREXERA parser, or the do-nothing parser for any other engine.
		// Translate mode gives no class for AREXERA and the CIS-to-Verity translator for any other
		// engine.
		String result = null;

		if (modus) {
			// need no translation; intend to fill the CisQuery bean
			switch (aEngine) {
			case AREXERA:
				result = ArexeraExpressionParser.class.getName();
				break;
			default:
				// This class just sets item1 to the queryExpression for all
				// unknown search engines.
				result = DoNothingExpressionParser.class.getName();
				break;
			}
		} else if (!modus) {
			// need translation; intend to translate the queryExpression
			// given by enduser.
			switch (aEngine) {
			case AREXERA:
				break;
			default:
				result = CisToVerityTranslator.class.getName();
				break;
			}
		}
		return result;
	}

	//-------------------------------------------------------------------------
	/**
	 * Description:
	 * Parses or translates the query expression with the translator
	 * determined for the current search engine and stores the query tree
	 * and the words to be highlighted.
	 *
	 * @param  aQueryExpression	the query string given by enduser
	 * @param  modus		true means just parse the query string,
	 *				false means translate it for the search engine
	 * @return the effective query string, or null if no translator was found
	 */
	 private String translate(String aQueryExpression, boolean modus) {
		 // TARGET queries are returned unchanged and leave the query tree and highlight words as
		 // they were. Otherwise the translator is created by reflection through its no-argument
		 // constructor and given the args before parse. Its tree, result and word list are read
		 // after parsing. Only the three reflective checked exceptions are caught, and any such
		 // failure yields null.
		 if (getLogger().isDebugEnabled())
			 getLogger().debug("translate query string " + aQueryExpression);
		 String result = null;

		 if (EngineType.TARGET == searchArgs.getSearchEngineName())
		 	result = aQueryExpression;
		 else {
    	 String translatorClassName = getTranslatorClassName(searchArgs.getSearchEngineName(), modus);
			 if (translatorClassName != null) {
			   CisQueryTranslator translator = null;

			   try {
			     translator = (CisQueryTranslator)Class.forName(translatorClassName).newInstance();
			   } catch (ClassNotFoundException e) {
			     getLogger().info("translate query string exception. The class cannot be located:{}", e,  translatorClassName);
			   } catch (InstantiationException e) {
			     getLogger().info("translate query string exception. The instantiation fails :{}", e, translatorClassName);
			   } catch (IllegalAccessException e) {
			     getLogger().info("translate query string exception. The class or initializer is not accessible:{}", e, translatorClassName);
			   }

			   if (translator != null) {
			     translator.setArgs(searchArgs);
			     translator.parse(aQueryExpression);
			     searchArgs.setQueryTree(translator.getQueryTree());
			     result = translator.getResult();
			     highlightWords = translator.getWordListForHighLighting();

			   } else {
			     getLogger().error("DynaMent translate query string", "No translator found: engine=" + searchArgs.getSearchEngineName()
			         + ",modus=" + (modus ? "parse" : "translate"));
			   }
			   if (getLogger().isDebugEnabled())
			     getLogger().debug("DynaMent translate query string result" + result);
			 } else {
			   getLogger().error("DynaMent translate query string" + "No classname found: engine=" + searchArgs.getSearchEngineName()  + ",modus=" + (modus ? "parse" : "translate"));
			 }
		 }

		 return result;
	 }

	//-------------------------------------------------------------------------

	public SearchArgs getSearchArgs() { return searchArgs; }
	/**
	 * Both accessors use this object's monitor, the same one getContentChunk holds for its
	 * bookkeeping.
	 */
	public boolean isQueryExecuted() { synchronized (this) { return queryExecuted; } }
	public void setQueryExecuted(boolean queryExecuted) { synchronized (this) { this.queryExecuted = queryExecuted; } }

	public String getName() { try { return getKey(); } catch (Exception ex) {logLogger.info("", ex); return null;}}

	public ErrorRecord getError() { return error; }

	@Override
	public<T>T acceptVisitor(Visitor visitor) {
		// Any visitor other than an XmlViewableVisitor makes this cast throw ClassCastException.
		XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
		return (T) viewableVisitor.visitSearchEngineResult(this);
	}

	/**
	 * Cached unless a reported error's code starts with "-": a reported "-3" is not cached, while
	 * a reported "5" or an unreported error is.
	 */
	public boolean isToBeCached() { boolean toBeCached = !error.getErrorReported() || !DocumentRecordUtils.getErrorCode(error).startsWith("-"); return toBeCached; }

	// the interface defines getId
	public String getId() { return getKey(); }

	public SearchQueryResult getSearchQueryResult() {
		return searchQueryResult;
	}

	public boolean[] getMustConfirm() {
		return mustConfirm;
	}

	public String getContentId() { return contentId; }

	public void setContentId(String contentId) { this.contentId = contentId; }

	/**
	 * Without a connector the engine enum name is used in lower case; with one, the product name
	 * of the discovered search server is used, or "" if the connector is unknown.
	 */
	private String getSearchEngineName() {
		String result;
		if (BasicStringTool.isEmptyString(searchArgs.getConnector())) {
			result = StringUtils.toLowerCase(searchArgs.getSearchEngineName().name());
		} else {
			SearchServerService service = Startup.getDiscoverSingleton().get(SearchServerService.class);
			SearchServer searchServer = service.getSearchServer(searchArgs.getConnector());
			if (searchServer != null) {
				result = searchServer.getProductname();
			} else {
				result = "";
			}
		}
		return result;
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<String> getVisitingSessions() { return visitingSessions; }

	/**
	 * Returns the live map, so changes made by callers affect every session's view.
	 */
	public Map<String, Map<String, Object>> getSessionResults() { return sessionResults; }
}
