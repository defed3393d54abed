/*
 * Starts a program and uses its SearchEngineResultCache to make search results through
 * forceSearchEngineResult. The cache persists across tests, so each test uses its own session ids
 * and queries. The first two tests show what decides reuse: the same query with a different second
 * argument gets the kept result, while a different query or maximum number of documents gets a new
 * one. The last test runs a query in a program without a search engine and reads the failure from
 * the result's error record.
 */
package de.elvotec.xmaps.searchengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import com.weldero.deliveryserver.taskqueue.model.ErrorRecord;

import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.cache.SearchEngineResultCache;
import de.elvotec.xmaps.dynament.DynaMentConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A full-text search of a query dynament as the program runs it: the SearchEngineResultCache of
 * the started program makes the search result, whose query is translated into the syntax of the
 * search engine, and keeps it for the same search; the search itself fails without a search
 * engine, which the result holds as an error record instead of hits.
 */
class SearchEngineResultTest {

	private static RunningProgram program;

	private static Session session;

	/**
	 * One cache instance shared by all tests, so results kept by one test stay in it for the
	 * others.
	 */
	private static SearchEngineResultCache cache;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("search-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "searchtest", true).getIoletSession();
		cache = Startup.getDiscoverSingleton().get(SearchEngineResultCache.class);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/** the arguments as the query dynament passes them (project junit, German, ten hits) */
	private static SearchArgs query(String query) {
		// Uses "100" as the maximum number of documents.
		return query(query, "100");
	}

	private static SearchArgs query(String query, String maxDocs) {
		// Scopes the search to project junit in locale de.
		return new SearchArgs(SearchEngineConstants.EngineType.SEARCHENGINE, "junit:de", "de", null, query, false, "10", maxDocs, null, null,
				null, null, null, "", null, "0", true, null, null, null, null, null);
	}

	@Test
	void queryIsTranslatedAndTheResultKeptForTheSameSearch() {
		SearchEngineResult result = cache.forceSearchEngineResult(SearchEngineResult.SearchType.QUERY, "s1", query("red blue"));

		// Two words without an operator are joined with <AND> in the effective query.
		assertEquals("red <AND> blue", result.getSearchArgs().getEffectiveQuery());
		// Only the second argument differs ("s2" instead of "s1"), and the same object comes back,
		// so that argument does not separate kept results.
		assertSame(result, cache.forceSearchEngineResult(SearchEngineResult.SearchType.QUERY, "s2", query("red blue")));
		// A different query text gets a new result even under "s1".
		assertNotSame(result, cache.forceSearchEngineResult(SearchEngineResult.SearchType.QUERY, "s1", query("red green")));
	}

	@Test
	void searchWithOtherMaximumDocumentsIsNotServedTheKeptResult() {
		SearchEngineResult result = cache.forceSearchEngineResult(SearchEngineResult.SearchType.QUERY, "s4", query("red blue"));

		// The only change is the maximum number of documents, "50" instead of "100", and that
		// alone prevents reuse.
		assertNotSame(result, cache.forceSearchEngineResult(SearchEngineResult.SearchType.QUERY, "s4", query("red blue", "50")));
	}

	@Test
	void hitWithoutProjectOrContentNameIsConfirmedWithoutCheck() {
		SearchQueryResult hits = new SearchQueryResult();
		// A bare DocumentRecord has neither project nor content id.
		hits.setDocumentRecords(List.of(new DocumentRecord()));
		List<Integer> confirmed = new ArrayList<Integer>();
		SerConfirmationCallback callback = new SerConfirmationCallback();
		// The callback gets one hit, confirmed-flags {true}, and the confirmed list to fill.
		callback.init(SearchEngineResult.SearchType.QUERY, new int[1], 0, new boolean[] {true}, null, confirmed, hits, session, 0, 1,
				DynaMentConstants.IgnoreConstraintsMode.NO, 1, 1);

		// null means the callback has no further id to check.
		assertNull(callback.nextId());
		// Hit index 0 is confirmed directly.
		assertEquals(List.of(0), confirmed);
	}

	@Test
	void searchWithoutASearchEngineGivesAnErrorRecordAndNoHits() {
		SearchEngineResult result = cache.forceSearchEngineResult(SearchEngineResult.SearchType.QUERY, "s3", query("yellow"));

		// The search fails because no search engine is configured in this program.
		result.executeQuery(session);

		assertEquals(0, result.getNumberOfContents());
		assertEquals(1, result.getSearchQueryResult().getDocumentRecords().size());
		// The program's error code for this failure is -5510, and it sits in the single record.
		assertEquals("-5510", DocumentRecordUtils.getErrorCode((ErrorRecord) result.getSearchQueryResult().get(0)));
	}
}
