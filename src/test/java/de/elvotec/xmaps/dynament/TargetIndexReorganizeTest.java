package de.elvotec.xmaps.dynament;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import com.weldero.deliveryserver.taskqueue.model.ErrorRecord;

import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.content.ContentIolet;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.searchengine.SearchArgs;
import de.elvotec.xmaps.searchengine.SearchEngineConstants;

import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The target indexes of a project (reddot.xmaps.projects.project.targets) are rebuilt by XCONTENT
 * ReorganizeFlatattributes; the store of the objects needs no database script for them, since a
 * target dynament query through an index reads only the index entries that the rebuild writes (and
 * the content controller's store, unless its triggers are blocked).
 */
class TargetIndexReorganizeTest {

	private static final String PROJECT = "junittarget" + System.currentTimeMillis();

	private static RunningProgram program;

	private static WebletSession session;

	private static ContentController contents;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("target-index-test");
		RegistryService registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			String target = "reddot.xmaps.projects." + PROJECT + ".targets.t1";
			block.getParameterHandler(target).setParameter("target_name", "bycategory");
			block.getParameterHandler(target).setParameter("targetDaoClassId", "43");
			block.getParameterHandler(target).setParameter("indexId", "1");
			block.getParameterHandler(target + ".variants.v1").setParameter("variant_path", "category");
			block.getParameterHandler(target + ".variants.v1").setParameter("variant_field_id", "3");
			block.commitOnCleanup();
		}
		RunningProgram.addProject(PROJECT, "target indexes");
		Startup.getDiscoverSingleton().get(DBDataStore.class).clear(TargetIndexMapsStoreEntry.class);
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/xchg"), "targettest", true);
		ThreadCenter.getThreadInfo().setRequestor(session);
		contents = ControllerFactory.getContentController(DBIdent.getProject(PROJECT));
		for (String category : new String[] {"news", "sport"}) {
			store(category + ".xml", category, true);
		}
	}

	/** stores a final content of the category (with its triggers blocked: no index rows) */
	private static void store(String path, String category, boolean blockTriggers) {
		StandardContent content = contents.createContent(session, path, 1, category);
		BAO.StandardContent().setAttributeValue(content, "category", "en", category);
		content.setFinalStatus(true);
		contents.insertContent(session, content, true, true, blockTriggers, false, null);
	}

	@AfterAll
	static void stop() throws Exception {
		ThreadCenter.getThreadInfo().setRequestor(null);
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	/** @return the hits of the contents of the category, through the index */
	private static int hits(String category) throws Exception {
		return chunk(request(category)).getHits();
	}

	/** @return the request of the contents of the category, through the index */
	private static TargetDynamentRequestImpl request(String category) {
		TargetDynamentRequestImpl request = new TargetDynamentRequestImpl(null);
		request.setProject(PROJECT);
		request.setConstraint("[#content.category#] eq \"" + category + "\"");
		request.setDbStructure("bycategory");
		request.setLocale("en");
		request.setDepth(1);
		request.setCachingTime(0);
		return request;
	}

	/** @return the result of the request */
	private static TargetDynamentResultImpl chunk(TargetDynamentRequestImpl request) throws Exception {
		ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl();
		return new XmlTargetDynaMent().getRequestedChunk(request, session, DocumentRequestProtocolFactory.newInstance(null),
				DOMHelper.newDocument(), context);
	}

	@Test
	void reorganizedIndexIsReadByTheTargetQuery() throws Exception {
		assertEquals(0, hits("news"));

		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "ReorganizeFlatattributes", PROJECT);
		request.setParameter("acttarget", "bycategory#all");
		IoletResponse response = new ContentIolet().doReorganizeFlatattributes(session.getIoletSession(), request);

		assertEquals(0, ((Integer) response.getValue()).intValue());
		assertNull(response.getParameter("updateTargetScript"));
		assertEquals(1, hits("news"));
	}

	/** with max hits, an order by an attribute outside the index keeps the first contents of that order */
	@Test
	void maxHitsKeepTheFirstContentOfTheOrder() throws Exception {
		for (String rank : new String[] {"1", "3", "2"}) {
			StandardContent content = contents.createContent(session, "ranked" + rank + ".xml", 1, "ranked");
			BAO.StandardContent().setAttributeValue(content, "category", "en", "ranked");
			BAO.StandardContent().setAttributeValue(content, "rank", "en", rank);
			content.setFinalStatus(true);
			contents.insertContent(session, content, true, true, false, false, null);
		}
		TargetDynamentRequestImpl request = request("ranked");
		request.setSortedby("rank");
		request.setSortorder("desc");
		request.setMaxHits("1");

		Iterator<TargetDynamentResultItemImpl> items = chunk(request).resultItems();

		assertEquals("ranked3.xml", items.next().getCoaContent().getName());
		assertFalse(items.hasNext());
	}

	/** a compared value whose inline expression gives no values matches no content */
	@Test
	void comparedValueWithoutValuesMatchesNoContent() throws Exception {
		store("kept.xml", "kept", false);
		TargetDynamentRequestImpl request = request("kept");
		request.setConstraint("[#content.category#] eq \"[#request:nosuch#]\"");
		assertEquals(0, chunk(request).getHits());
	}

	/** a query whose project database can't be opened answers an error record, not an empty list */
	@Test
	void failedQueryAnswersAnErrorRecord() throws Exception {
		SearchArgs args = new SearchArgs(SearchEngineConstants.EngineType.TARGET, "nosuchproject,en;", "en", null, null, true,
				null, null, null, null, null, null, null, "", null, "1", false, null, null, null, null, null);
		args.setTargetFilter(TargetDynamentUtils.buildSearchEngineResult(session, request("news"),
				new ConstraintsEvaluationContextImpl(), null).getSearchEngineResult().getSearchArgs().getTargetQuery());
		List<DocumentRecord> records = TargetDynamentUtils.getQueryResultAsList(args);
		assertEquals(1, records.size());
		assertTrue(records.get(0) instanceof ErrorRecord);
	}

	/** a content stored (not through the rebuild) is found through the index, and no longer after its delete */
	@Test
	void storedContentIsFoundThroughTheIndexUntilItsDelete() throws Exception {
		store("weather.xml", "weather", false);
		assertEquals(1, hits("weather"));

		contents.deleteContent(session, "weather.xml");

		assertEquals(0, hits("weather"));
	}
}
