/*
 * Checks the full-text search path end to end against a started program: setup registers a project
 * and a search connector in the registry, tells the cluster about the connector, and stores two
 * contents. Each test then drains the task queues with processTaskQueues so that indexing is
 * finished before it queries through SearchEngineIolet.doSearchContentForText or calls
 * ContentIolet methods. All state is static and shared: the program, the sessions, the content
 * controller and the stored contents carry over from test to test. Only the last test is ordered
 * explicitly; it runs after the rest because it deletes the connector's search server.
 */
package de.elvotec.xmaps.searchengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.ConnectorConfigurationAction;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.api.Status;
import com.weldero.deliveryserver.taskqueue.api.TaskQueue;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueService;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import com.weldero.deliveryserver.taskqueue.model.ErrorRecord;

import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.content.ContentIolet;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.content.displayitem.ContentDisplayItem;
import de.elvotec.xmaps.content.displayitem.QueryDynamentCreationCallback;
import de.elvotec.xmaps.dynament.DynaMentConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The full-text search of the started program with a search connector of the search server
 * stand-in ("apache-solr", loaded from the extension jar in WEB-INF/lib): stored contents are
 * queued for the connector, the task queue processor indexes them, the query of a query dynament
 * finds them through the iolet XSEARCHENGINE, and XCONTENT makes the items of the hits and
 * reindexes a project as the planned task "SI:" asks.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SearchEngineIoletTest {

	/**
	 * Serves as the registry key suffix of the project, the project of the stored contents, and
	 * the prjID every hit must carry.
	 */
	private static final String PROJECT = "junitsearch";

	/**
	 * Serves as the registry key suffix of the connector and the connector of each search; stop
	 * removes this registry subtree again.
	 */
	private static final String CONNECTOR = "junitconnector";

	private static RunningProgram program;
	/**
	 * Set as the thread's requestor around every content and iolet call, because those calls run
	 * on behalf of this session.
	 */
	private static WebletSession webletSession;
	/**
	 * The iolet session of the weblet session, passed to every controller and iolet call.
	 */
	private static IoletSession session;
	/**
	 * Tests call processTaskQueues synchronously, so queued index tasks are processed before any
	 * assertion.
	 */
	private static TaskQueueService taskQueueService;
	/**
	 * Bound to PROJECT, so it can only be created after addProject has made the project.
	 */
	private static ContentController contents;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("searchengine-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "searchtest", true);
		session = webletSession.getIoletSession();
		taskQueueService = (TaskQueueService) Startup.getDiscoverSingleton().get(SingletonEnum.TASKQUEUESERVICE);
		// The project must exist before its registry entry is written and before the content
		// controller is fetched at the end of start.
		RunningProgram.addProject(PROJECT, "search");
		RegistryService registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		// The changes take effect when the block closes, because commitOnCleanup marks the block
		// to be committed.
		try (RegistryModificationBlock block = registry.beginModification()) {
			// Searches run with locale en, and hits are expected to carry langID "en".
			block.getParameterHandler("reddot.xmaps.projects." + PROJECT).setParameter("locales", "en");
			// a connector of the search server stand-in that indexes the project
			ParameterHandler connector = block.getParameterHandler("reddot.idea.generic.search_engine." + CONNECTOR);
			connector.setParameter("gen_quelle", "apache-solr");
			connector.setParameter("activeStatus", "true");
			connector.setParameter("indexingAllowed", "true");
			connector.setParameter("servers", "testconnector");
			// Limits the connector to the test project.
			connector.setParameter("projects", PROJECT);
			block.commitOnCleanup();
		}
		// the connector dialog tells the servers that the connector is to start
		ClusterCommunicationUtils.sendStandardActionNotification(
				new ConnectorConfigurationAction(ConnectorConfigurationAction.ConnectorType.SEARCHSERVER, CONNECTOR));
		// Fetched only now, after addProject has created the project.
		contents = ControllerFactory.getContentController(DBIdent.getProject(PROJECT));
		// start runs before any beforeEach, so it sets the requestor itself for the two stores and
		// clears it afterwards.
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
		// Storing only queues index tasks; nothing is indexed until a test calls
		// processTaskQueues.
		store("fruit/apple.xml", "<!DOCTYPE page><page><p>A red apple a day</p></page>");
		store("fruit/pear.xml", "<!DOCTYPE page><page><p>The green pear</p></page>");
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	@AfterAll
	static void stop() throws Exception {
		RegistryService registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		// Removes the whole connector subtree that start wrote.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute("reddot.idea.generic.search_engine." + CONNECTOR);
			block.commitOnCleanup();
		}
		// The project is removed before the program stops, while its services are still running.
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	@BeforeEach
	void beginRequest() {
		// Makes this session the requestor for everything a test does.
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
	}

	@AfterEach
	void endRequest() {
		// Clears the requestor so no session stays attached to the thread after the test.
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	private static void store(String path, String xml) {
		// Stores the content with no explicit encoding.
		store(path, xml, null);
	}

	/** @param encoding the encoding the XML content is stored with, null for none */
	private static void store(String path, String xml, String encoding) {
		// The path becomes the content id, which is what hits report as cntID.
		StandardContent content = contents.createContent(session, path, 0, "content " + path);
		ContentData data = ContentUtilities.buildContentData(xml, (short) 0, session.getLocale());
		// The cast relies on buildContentData returning TextData for XML input.
		if (encoding != null) {
			((TextData) data).setEncoding(encoding);
		}
		BAO.StandardContent().add(content, data);
		// Both flags are set before insertContent, so the content is inserted with them; the tests
		// expect each insertion to add a task to the project's queue.
		content.setFinalStatus(true);
		content.setFullText(true);
		contents.insertContent(session, content, true, true);
	}

	/** the arguments of a query dynament on the connector, prepared by the search result as the program does */
	private static SearchArgs query(String query, String connector) {
		// The search scope is the project in locale en; the connector is set separately on the
		// next line.
		SearchArgs args = new SearchArgs(SearchEngineConstants.EngineType.SEARCHENGINE, PROJECT + ",en;", "en", null, query, false, "500", "-1",
				null, null, "mixed", "title", null, "content-info,notag;context-tags,notag", null, "1", false, null, null, null, "ignore",
				"connector");
		args.setConnector(connector);
		// The returned result is discarded; the call is made only for the preparation it performs
		// on args before they go into the iolet request.
		SearchEngineResult.newInstance(SearchEngineResult.SearchType.QUERY, "s1", args);
		return args;
	}

	private static List<DocumentRecord> search(String query, String connector) throws Exception {
		// The request carries the prepared SearchArgs as its payload, addressed to alias
		// XSEARCHENGINE and method SearchContentForText.
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XSEARCHENGINE, "SearchContentForText", query(query, connector));
		// Failures also come back through this list, as ErrorRecord entries instead of hits.
		return ((SearchQueryResult) new SearchEngineIolet().doSearchContentForText(session, request).getValue()).getDocumentRecords();
	}

	private static List<String> names(List<DocumentRecord> records) {
		List<String> result = new ArrayList<String>();
		// Keeps the order of the records as the search returned them.
		records.forEach(record -> result.add(record.getCntID()));
		return result;
	}

	@Test
	void storedContentsAreIndexedThroughTheTaskQueueAndFoundByTheirWords() throws Exception {
		// Setup only queued the tasks, so they are drained here; the empty queue afterwards shows
		// every task succeeded.
		taskQueueService.processTaskQueues();
		assertEquals(0, taskQueueService.getTaskQueue(PROJECT).size());

		List<DocumentRecord> hits = search("apple", CONNECTOR);
		// "apple" occurs only in apple.xml, so exactly one hit is expected.
		assertEquals(List.of("fruit/apple.xml"), names(hits));
		DocumentRecord hit = hits.get(0);
		assertEquals(PROJECT, hit.getPrjID());
		assertEquals("en", hit.getLangID());
		assertEquals("xml", DocumentRecordUtils.getAttribute(hit, "CIS_TYPE"));
		assertNotNull(DocumentRecordUtils.getAttribute(hit, "Score"));
		assertEquals(List.of("fruit/pear.xml"), names(search("green pear", CONNECTOR)));
		// List.of() compares equal to any empty list, so this asserts that there are no hits.
		assertEquals(List.of(), search("banana", CONNECTOR));
		// the words of a query must all be found, unless joined with OR
		assertEquals(List.of(), search("red pear", CONNECTOR));
		// "apple OR pear" matches both apple.xml and pear.xml, giving 2 hits.
		assertEquals(2, search("apple OR pear", CONNECTOR).size());
	}

	@Test
	void deletedContentLeavesTheIndex() throws Exception {
		store("fruit/plum.xml", "<!DOCTYPE page><page><p>A blue plum</p></page>");
		taskQueueService.processTaskQueues();
		assertEquals(List.of("fruit/plum.xml"), names(search("plum", CONNECTOR)));

		// Deleting the content queues a delete task, and the next processing run removes it from
		// the index.
		contents.deleteContent(session, "fruit/plum.xml");
		taskQueueService.processTaskQueues();
		assertEquals(List.of(), search("plum", CONNECTOR));
	}

	@Test
	void contentStoredInAnotherEncodingIsFoundByItsNonAsciiWords() throws Exception {
		// The text holds ü and ß, and it is stored in ISO-8859-1 rather than with no encoding.
		store("fruit/fig.xml", "<!DOCTYPE page><page><p>Eine s\u00fc\u00dfe Feige</p></page>", "ISO-8859-1");
		taskQueueService.processTaskQueues();
		assertEquals(List.of("fruit/fig.xml"), names(search("s\u00fc\u00dfe", CONNECTOR)));

		// The fig is deleted again so later tests see only apple and pear; the reindex count of 2
		// depends on this.
		contents.deleteContent(session, "fruit/fig.xml");
		taskQueueService.processTaskQueues();
	}

	@Test
	void queryOfOnlyAFacetFindsTheContentsOfTheFacet() throws Exception {
		taskQueueService.processTaskQueues();
		// Uses contains because every other stored content may match the same facet too.
		assertTrue(names(search("FACET:CIS_TYPE:xml", CONNECTOR)).contains("fruit/apple.xml"));
	}

	/** last: stops the search server of the connector */
	@Test
	@Order(Integer.MAX_VALUE)
	void taskOfAConnectorWithoutRunningSearchServerStaysInError() throws Exception {
		// Removes the search server behind the connector; no later test could index or search
		// after this, which is why the test is ordered last.
		Startup.getDiscoverSingleton().get(SearchServerService.class).deleteSearchServer("apache-solr", CONNECTOR);
		store("fruit/cherry.xml", "<!DOCTYPE page><page><p>A cherry</p></page>");
		taskQueueService.processTaskQueues();

		TaskQueue queue = taskQueueService.getTaskQueue(PROJECT);
		// The failed task stays in the queue with status ERROR instead of being dropped, and it is
		// keyed by the content path.
		assertEquals(1, queue.getTasks(Status.ERROR).size());
		assertEquals("fruit/cherry.xml", queue.getTasks(Status.ERROR).get(0).getKey());
		// With the server gone, a search answers a single error record in place of hits.
		assertEquals("-5530", DocumentRecordUtils.getErrorCode((ErrorRecord) search("cherry", CONNECTOR).get(0)));
	}

	@Test
	void searchWithAnUnknownConnectorAnswersItsErrorRecord() throws Exception {
		// A connector that is not configured gives exactly one ErrorRecord, whose error-engine
		// attribute names the requested connector.
		List<DocumentRecord> records = search("apple", "nosuchconnector");
		assertEquals(1, records.size());
		assertEquals("-5530", DocumentRecordUtils.getErrorCode((ErrorRecord) records.get(0)));
		assertEquals("nosuchconnector", DocumentRecordUtils.getAttribute(records.get(0), "error-engine"));
	}

	@Test
	void reindexOfTheProjectIndexesItsContentsAnew() throws Exception {
		// Draining the queue first means the size checked after the reindex reflects only the
		// tasks the reindex queued.
		taskQueueService.processTaskQueues();
		// the planned task "SI:" (SearchEngineIndexingProcess) sends the project as a list
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "ReindexVerity", (Serializable) List.of(PROJECT));
		// Expects 2, the two contents left in the project at this point (apple and pear).
		assertEquals(Integer.valueOf(2), new ContentIolet().doReindexVerity(session, request).getValue());
		taskQueueService.processTaskQueues();
		assertEquals(0, taskQueueService.getTaskQueue(PROJECT).size());
		assertEquals(List.of("fruit/apple.xml"), names(search("apple", CONNECTOR)));
	}

	@Test
	void itemOfAHitShowsTheContentInTheLocaleOfTheHit() throws Exception {
		// The args are built only to supply the context mode and the two maps that the search
		// result prepared.
		SearchArgs args = query("apple", CONNECTOR);
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetContentSearchEngineItem", null);
		request.setParameter("cdiCreationCallbackObject", new QueryDynamentCreationCallback());
		request.setParameter("prjid", PROJECT);
		request.setParameter("cntid", "fruit/apple.xml");
		request.setParameter("rdeConstraintmode", DynaMentConstants.IgnoreConstraintsMode.NO);
		request.setParameter("context-mode", args.getContextMode());
		request.setParameter("include-infos", (Serializable) args.getIncludeModeMap());
		request.setParameter("item-tag", "rde-rd:searchresult-item");
		request.setParameter("locale", "en");
		request.setParameter("context-tags", (Serializable) args.getContextTagsMap());
		// Passing QueryDynamentCreationCallback as the creation callback makes the value a
		// ContentDisplayItem.
		ContentDisplayItem item = (ContentDisplayItem) new ContentIolet().doGetContentSearchEngineItem(session, request).getValue();

		String text = DOMHelper.toString(item.getMetadata());
		// The item's metadata must name the hit's locale, en.
		assertTrue(text.contains("<locale>en</locale>"), text);
		assertNotNull(item.getDrp());

		request.setParameter("cntid", "fruit/nosuch.xml");
		// The same request with a content id that does not exist answers a Message instead of an
		// item.
		assertTrue(new ContentIolet().doGetContentSearchEngineItem(session, request).getValue() instanceof Message);
	}

	@Test
	void searchRedundancyIsAddedOnceToTheContent() throws Exception {
		// Uses pear.xml in the session's data locale under the search engine locale policy.
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "AddSearchRedundancy", null);
		request.setParameter("prjid", PROJECT);
		request.setParameter("cntid", "fruit/pear.xml");
		request.setParameter("datalocale", session.getLocale());
		request.setParameter("forcedLocalePolicy", "searchengine-locale-policy");
		request.setParameter("contextmode", "mixed");

		assertEquals(Boolean.TRUE, new ContentIolet().doAddSearchRedundancy(session, request).getValue());
		// A second identical call answers FALSE, so the redundancy is only added on the first
		// call.
		assertEquals(Boolean.FALSE, new ContentIolet().doAddSearchRedundancy(session, request).getValue());
	}
}
