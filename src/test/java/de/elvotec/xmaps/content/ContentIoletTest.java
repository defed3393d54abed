package de.elvotec.xmaps.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.constraints.ConfirmationCallback;
import de.elvotec.dbaccess.xmaps.constraints.ContentId;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.idea.apiutil.common.connector.DRPHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The content iolet (XCONTENT {@link ContentIolet}) called with the requests its callers build
 * (ObjectNamingUtilities, XmlIncludeDynaMent, RenderingUtils, AttachmentHelper, XmlReferenceDynaMent,
 * ContentLRUHandler, ContentQueryImpl, XmlContentDynaMent, XmlContainerDynaMent) on contents of a
 * project with its own database. Through the program the iolet is refused by the licence check
 * (IoletWebletAliasTest).
 */
class ContentIoletTest {

	/**
	 * The started program supplies the discovery singletons, the sessions and the project database
	 * to every test; it is stopped once, after all tests.
	 */
	private static RunningProgram program;

	private static WebletSession webletSession;

	private static IoletSession session;

	private static ContentController contents;

	/**
	 * The time suffix gives each run its own project name, so a project left behind by an earlier
	 * run cannot collide with addProject.
	 */
	private static final String PROJECT = "junitxcnt" + System.currentTimeMillis();

	private static final String PAGE = "news/page.xml";

	private static final String DRAFT = "news/draft.xml";

	/**
	 * The iolet is called directly on one shared instance, because through the program the licence
	 * check refuses it.
	 */
	private final ContentIolet iolet = new ContentIolet();

	@BeforeAll
	static void start() throws Exception {
		// The stores run with the weblet session as the thread's requestor, as each test does in
		// beginRequest. The requestor is cleared afterwards so none stays on the thread between
		// setup and the tests.
		program = RunningProgram.start("xcontent-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "xcnttest", true);
		session = webletSession.getIoletSession();
		DBIdent project = RunningProgram.addProject(PROJECT, "content project");
		contents = ControllerFactory.getContentController(project);
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
		// PAGE is stored final and DRAFT draft only. The draft-mode and allow_draft assertions
		// rely on this split.
		store(PAGE, "<page><title>Hello</title></page>", true);
		store(DRAFT, "<page>draft</page>", false);
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	@AfterAll
	static void stop() throws Exception {
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	/**
	 * Each test runs as a request of the weblet session. endRequest clears the requestor so it
	 * does not carry over to the next test on the same thread.
	 */
	@BeforeEach
	void beginRequest() {
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
	}

	@AfterEach
	void endRequest() {
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	/**
	 * Creates a content of type 0 whose data is in the session's locale only, then inserts it;
	 * isFinal decides between final and draft-only. That locale is the one GetContent's datalocale
	 * and the mode 16 check must match.
	 */
	private static void store(String path, String xml, boolean isFinal) {
		StandardContent content = contents.createContent(session, path, 0, "content " + path);
		BAO.StandardContent().add(content, ContentUtilities.buildContentData(xml, (short) 0, session.getLocale()));
		content.setFinalStatus(isFinal);
		contents.insertContent(session, content, true, true);
	}

	/**
	 * Every content request names the project and the content path. The method name goes into the
	 * request, although the tests call the do-methods directly.
	 */
	private static IoletRequest request(String method, String cntId) {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, method, null);
		request.setParameter("prjid", PROJECT);
		request.setParameter("cntid", cntId);
		return request;
	}

	/**
	 * The object naming service (FetchStandardContent), the attachments (GetRawContent) and the
	 * include dynament (GetContent) get the final content; a draft only in draft mode or with
	 * allow_draft. An unknown content is null, the key CNT0003I or a message.
	 */
	@Test
	void storedContentIsFetchedByItsCallers() throws Exception {
		IoletRequest fetch = request("FetchStandardContent", PAGE);
		// draftMode false reads the final content only. Without the parameter the draft below is
		// not returned either.
		fetch.setParameter("draftMode", Boolean.FALSE);
		StandardContent fetched = iolet.doFetchStandardContent(session, fetch).getValue();
		assertEquals("content " + PAGE, fetched.getDescription());
		assertNull(iolet.doFetchStandardContent(session, request("FetchStandardContent", DRAFT)).getValue());
		IoletRequest draftFetch = request("FetchStandardContent", DRAFT);
		draftFetch.setParameter("draftMode", Boolean.TRUE);
		assertEquals("content " + DRAFT, ((StandardContent) iolet.doFetchStandardContent(session, draftFetch).getValue()).getDescription());

		StandardContent raw = iolet.doGetRawContent(session, request("GetRawContent", PAGE)).getValue();
		assertEquals("content " + PAGE, raw.getDescription());
		// An unknown path answers with the key string, not with null or a message.
		assertEquals("CNT0003I", iolet.doGetRawContent(session, request("GetRawContent", "news/none.xml")).getValue());

		IoletRequest include = request("GetContent", PAGE);
		// depth and datalocale are set as the include dynament sends them. datalocale must be the
		// locale the data was stored in, otherwise a message comes back (see xx_YY below).
		include.setParameter("depth", 4);
		include.setParameter("datalocale", session.getLocale().toString());
		IoletResponse response = iolet.doGetContent(session, include);
		assertEquals("content " + PAGE, ((StandardContent) response.getValue()).getDescription());
		// "0" is the content type given in store.
		assertEquals("0", ((DRPHolder) response).getDocumentRequestProtocol().getParam("ContentType"));
		assertTrue(IoletUtils.isMessage(iolet.doGetContent(session, request("GetContent", DRAFT))));
		IoletRequest draftInclude = request("GetContent", DRAFT);
		// allow_draft lets the include dynament read a content that has no final version.
		draftInclude.setParameter("allow_draft", "true");
		assertEquals("content " + DRAFT, ((StandardContent) iolet.doGetContent(session, draftInclude).getValue()).getDescription());
		IoletRequest otherLocale = request("GetContent", PAGE);
		otherLocale.setParameter("datalocale", "xx_YY");
		assertTrue(IoletUtils.isMessage(iolet.doGetContent(session, otherLocale)));
	}

	/** the rendering gets the content's data as document, its type in the document request protocol */
	@Test
	void documentOfAContentIsItsParsedData() throws Exception {
		IoletRequest request = request("GetDocument", PAGE);
		request.setParameter("xcontent.globalinclude", "yes");
		IoletResponse response = iolet.doGetDocument(session, request);
		Document document = IoletUtils.getNodeValue(response);
		assertEquals("page", document.getDocumentElement().getNodeName());
		assertEquals("Hello", document.getDocumentElement().getTextContent());
		assertEquals("0", ((DRPHolder) response).getDocumentRequestProtocol().getParam("ContentType"));
		// A draft-only content yields a message, not a document.
		assertTrue(IoletUtils.isMessage(iolet.doGetDocument(session, request("GetDocument", DRAFT))));
	}

	/** a URL-style content id (ContentUtilities.prepareGetContent) is read as a content of the project */
	@Test
	void contentOfAUrlIsRead() throws Exception {
		// The temp file is created under target, which must already exist in the working
		// directory. The iolet reads it through its file URL.
		java.nio.file.Path file = java.nio.file.Files.createTempFile(java.nio.file.Paths.get("target"), "url", ".xml");
		java.nio.file.Files.writeString(file, "<page>from the url</page>");
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetUrlContent", null);
		request.setParameter("url", file.toUri().toString());
		request.setParameter("prjid", PROJECT);
		StandardContent content = iolet.doGetUrlContent(session, request).getValue();
		assertTrue(ContentUtilities.getContentDataAsString(BAO.StandardContent().get(content, session.getLocale()), content.getType())
				.contains("from the url"));
		// The ".none" suffix names a file that does not exist, so the read fails and is answered
		// with a message.
		request.setParameter("url", file.toUri() + ".none");
		assertTrue(IoletUtils.isMessage(iolet.doGetUrlContent(session, request)));
	}

	/** a URL that answers without a content type is read as binary content */
	@Test
	void contentOfAUrlWithoutContentTypeIsRead() throws Exception {
		// Port 0 on the loopback address lets the system pick a free port. A backlog of 0 means
		// the system default.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/data", exchange -> {
			// The length 5 matches the five bytes written. No Content-Type header is set, which is
			// the case under test.
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("bytes".getBytes());
			exchange.close();
		});
		server.start();
		try {
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetUrlContent", null);
			request.setParameter("url", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/data");
			request.setParameter("prjid", PROJECT);
			StandardContent content = iolet.doGetUrlContent(session, request).getValue();
			// Type 2 is what the iolet sets for a body without a content type.
			assertEquals(2, content.getType());
		} finally {
			// stop(0) closes at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	/**
	 * The recently used lists ask with returntype 4 (Boolean), the reference dynament gets the code
	 * of the first failed condition of its mode.
	 */
	@Test
	void conditionsOfAContentAreChecked() throws Exception {
		IoletRequest lru = request("CheckContentConditions", DRAFT);
		lru.setParameter("allow_draft", "true");
		lru.setParameter("ignore_cache", "true");
		// returntype 4 asks for a Boolean instead of the Integer code that check reads.
		lru.setParameter("returntype", 4);
		assertEquals(Boolean.TRUE, iolet.doCheckContentConditions(session, lru).getValue());
		// The same request with an unknown path answers FALSE, not a message.
		lru.setParameter("cntid", "news/none.xml");
		assertEquals(Boolean.FALSE, iolet.doCheckContentConditions(session, lru).getValue());

		// mode is a bit set of conditions. The answer is 0 when all hold, otherwise the negated
		// bit of the failed condition: mode 1|16 with a locale that has no data gives -16.
		assertEquals(0, check(PAGE, 1 | 2 | 8, null, null));
		assertEquals(-1, check(DRAFT, 1, null, null));
		// CHINESE has no data, because store wrote only the session's locale.
		assertEquals(-16, check(PAGE, 1 | 16, Locale.CHINESE, null));
		assertEquals(0, check(PAGE, 1 | 16, session.getLocale(), null));
		// The group is read from the stored content, so the matching case does not depend on how
		// createContent assigns it.
		String group = contents.readContent(session, PAGE, ContentStatus.FINALONLY).getContentGroup().getPath();
		assertEquals(0, check(PAGE, 1 | 32, null, group));
		assertEquals(-32, check(PAGE, 1 | 32, null, "other"));
	}

	/**
	 * Sends no returntype, so the value is the Integer code. Locale and group are set only when
	 * given.
	 */
	private int check(String cntId, int mode, Locale locale, String group) throws Exception {
		IoletRequest request = request("CheckContentConditions", cntId);
		if (locale != null) {
			request.setParameter("datalocale", locale);
		}
		if (group != null) {
			request.setParameter("group", group);
		}
		request.setParameter("mode", mode);
		return (Integer) iolet.doCheckContentConditions(session, request).getValue();
	}

	/** the count of a content query is set as its extent size, as forceExtentSize reads it back */
	@Test
	void contentsOfAQueryAreCounted() throws Exception {
		ContentQueryImpl query = new ContentQueryImpl(PROJECT);
		query.setSeedContentName("CIS.READBACKFROMLAST");
		query.setReplicationMode(0);
		// The count comes back as the answer and is also written to the query's extent size. The
		// two are compared instead of a fixed number, because other tests add contents to the same
		// project.
		int all = (Integer) iolet.doCountFilteredContents(session, new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "CountFilteredContents", query)).getValue();
		assertEquals(all, query.getExtentSize());
		// One more stored content must raise the count on the same query object by exactly one.
		store("news/counted.xml", "<page/>", true);
		iolet.doCountFilteredContents(session, new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "CountFilteredContents", query));
		assertEquals(all + 1, query.getExtentSize());
		// Deleted again so that later counts see the project as it was.
		contents.deleteContent(session, "news/counted.xml");
		// The name filter leaves only news/page.xml, whatever other tests have stored.
		query.setName("page.xml");
		iolet.doCountFilteredContents(session, new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "CountFilteredContents", query));
		assertEquals(1, query.getExtentSize());
	}

	/**
	 * The content dynament locks a content for its import and unlocks it; the container dynament
	 * reads a content to change and stores it; the content dynament deletes it.
	 */
	@Test
	void contentIsLockedChangedAndDeleted() throws Exception {
		String path = "news/changed.xml";
		store(path, "<page>old</page>", true);
		IoletRequest lock = request("LockContent", path);
		// retries null and timeout "20" are what the content dynament sends.
		lock.setParameter("retries", null);
		lock.setParameter("timeout", "20");
		assertEquals(Boolean.TRUE, iolet.doLockContent(session, lock).getValue());

		// The content is changed and stored with UpdateContent2 while the lock is held; it is
		// unlocked only afterwards.
		StandardContent content = iolet.doGetLockedContent(session, request("GetLockedContent", path)).getValue();
		content.setContentDefinitionID("junitdefinition");
		IoletRequest update = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "UpdateContent2", null);
		update.setParameter("prjid", PROJECT);
		update.setParameter("content", content);
		assertEquals(Boolean.TRUE, iolet.doUpdateContent2(session, update).getValue());
		iolet.doUnlockContent(session, request("UnlockContent", path));
		// Reading it back after the unlock shows the change was stored, not only set on the
		// returned object.
		assertEquals("junitdefinition", contents.readContent(session, path, ContentStatus.FINALONLY).getContentDefinitionID());

		IoletRequest delete = request("DeleteContent", path);
		delete.setParameter("content_dynament_flag", "yes");
		delete.setParameter("version", null);
		assertEquals("OK", iolet.doDeleteContent(session, delete).getValue());
		assertNull(contents.readContent(session, path, ContentStatus.FINALPRIORITY));
		// A second delete of the same path answers with a message instead of "OK".
		assertTrue(iolet.doDeleteContent(session, delete).getValue() instanceof Message);
		assertTrue(IoletUtils.isMessage(iolet.doGetLockedContent(session, request("GetLockedContent", path))));
	}

	/**
	 * The content dynament reads a content's data in a locale as document for its import and
	 * removes the data of a content (mode remove-data).
	 */
	@Test
	void dataOfAContentIsReadAndRemoved() throws Exception {
		String path = "news/data.xml";
		store(path, "<data>value</data>", true);
		// For GetContentDataNode the project travels as the request value, not as prjid.
		IoletRequest node = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetContentDataNode", PROJECT);
		node.setParameter("cntid", path);
		node.setParameter("datalocale", session.getLocale().toString());
		Document document = IoletUtils.getNodeValue(iolet.doGetContentDataNode(session, node));
		assertEquals("value", document.getDocumentElement().getTextContent());

		// For DeleteContentData the request value is the locale whose data is removed; the project
		// goes in prjid.
		IoletRequest remove = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "DeleteContentData", session.getLocale().toString());
		remove.setParameter("prjid", PROJECT);
		remove.setParameter("cntid", path);
		remove.setParameter("content_dynament_flag", "yes");
		remove.setParameter("versioning", "true");
		assertEquals(Boolean.TRUE, iolet.doDeleteContentData(session, remove).getValue());
		assertFalse(BAO.StandardContent().hasLocalizedValues(contents.readContent(session, path, ContentStatus.FINALPRIORITY)));
		// With no localized data left, reading the data node answers with a message.
		assertTrue(IoletUtils.isMessage(iolet.doGetContentDataNode(session, node)));
		remove.setParameter("cntid", "news/none.xml");
		assertTrue(IoletUtils.isMessage(iolet.doDeleteContentData(session, remove)));
	}

	/**
	 * The content dynament (mode notify-cache) makes the caches drop a changed content: its entry
	 * in the object naming service goes. An unknown content is refused unless existence is not
	 * checked.
	 */
	@Test
	void cachesAreNotifiedOfAChangedContent() throws Exception {
		ObjectNamingService ons = ObjectNamingService.getInstance();
		// This is the key the object naming service holds the content under. A value bound by hand
		// shows that the notify removes it.
		String key = ObjectNamingKeyUtils.getContentStructuredKey(PROJECT, PAGE, true);
		ons.bind(key, "cached page");
		IoletRequest notify = request("NotifyCache", PAGE);
		notify.setParameter("synchronous", Boolean.TRUE);
		notify.setParameter("process-immediate", Boolean.TRUE);
		assertEquals(Boolean.TRUE, iolet.doNotifyCache(session, notify).getValue());
		// Waits up to 50 × 100 ms = 5 s for the entry to go before asserting.
		for (int i = 0; i < 50 && ons.lookup(key) != null; i++) {
			Thread.sleep(100);
		}
		assertNull(ons.lookup(key));

		IoletRequest unknown = request("NotifyCache", "news/none.xml");
		assertTrue(IoletUtils.isMessage(iolet.doNotifyCache(session, unknown)));
		// With check-existence false, the unknown path is accepted.
		unknown.setParameter("check-existence", "false");
		assertEquals(Boolean.TRUE, iolet.doNotifyCache(session, unknown).getValue());
	}

	/**
	 * The search result and the tagging confirm contents for the session: a final content without
	 * constraints needs no confirmation (-1), an unknown or draft-only content is not matched (1).
	 */
	@Test
	void contentsAreConfirmedForTheSession() throws Exception {
		// The callback yields these three ids in this order and records each result in the same
		// order.
		Callback callback = new Callback(PAGE, DRAFT, "news/none.xml");
		IoletRequest confirm = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "ConfirmContentForSession", null);
		confirm.setParameter("confirmationCallback", callback);
		assertEquals(Boolean.TRUE, iolet.doConfirmContentForSession(session, confirm).getValue());
		assertEquals(List.of(PAGE + "=-1", DRAFT + "=1", "news/none.xml=1"), callback.results);
	}

	/** names the contents one by one and keeps the results, as the callers' callbacks do */
	private static final class Callback implements ConfirmationCallback, Serializable {

		/**
		 * nextId consumes the iterator, so one Callback serves a single confirmation run.
		 */
		private final Iterator<String> paths;

		private final List<String> results = new ArrayList<>();

		Callback(String... paths) {
			this.paths = List.of(paths).iterator();
		}

		@Override
		public ContentId nextId() {
			// null after the last path tells the iolet there are no more ids.
			return paths.hasNext() ? new ContentId(PROJECT, paths.next(), session.getLocale(), null) : null;
		}

		@Override
		public void setResult(ContentId contentId, int count, ParameterHandler parameterHandler, DocumentRequestProtocol drpInfo) {
			// Records "path=count", e.g. "news/page.xml=-1".
			results.add(contentId.getContentPath() + "=" + count);
		}
	}
}
