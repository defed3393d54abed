/*
 * Starts a running program with an XMAPS weblet session for /xfeed in project feedprocessortest
 * and sets that session as the thread's requestor for all tests. Feed building is tested from a
 * configuration filled in by hand. readConfiguration is tested only with a feed id that project()
 * lacks, and the weblet through a temporary project whose feed request fails at the IUSER check.
 * serve drives ContentSyndicationWeblet with a request scanned from a path and a response that
 * records its status, such as a sendError code, in a map. The remaining tests cover callDynament
 * for an inactive feed and feed type lookup through SyndicationFeed.getFeed.
 */
package com.weldero.deliveryserver.syndication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.placeholder.PlaceholderTokenController;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The content syndication of the running program (FeedProcessor): the feed configured in the
 * project's syndication-config is found by its id, the root of a dynament result is found by the dynament's
 * tag and the entries of the result become the items of an RSS 2.0 feed; a feed that is not active
 * runs no dynament, another feed id gives an empty configuration, an unknown feed type is RSS 2.0.
 */
class FeedProcessorTest {

	/**
	 * Prefix of the news feed's keys in the project parameters; the trailing dot lets each key
	 * name be appended directly.
	 */
	private static final String CONFIG = "syndication-config.news.";

	private static RunningProgram program;

	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("feed-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/xfeed"), "feedprocessortest", true);
		ThreadCenter.getThreadInfo().setRequestor(session);
	}

	@AfterAll
	static void stop() {
		ThreadCenter.getThreadInfo().setRequestor(null);
		program.stop();
	}

	/** a project whose syndication-config has the feed "news" */
	private static MapParameterHandler project(String active) {
		// In-memory parameters shaped like a project's syndication-config for feed id "news"; the
		// active flag is the only value that changes between calls.
		MapParameterHandler project = new MapParameterHandler();
		project.setParameter(CONFIG + "syndication-feed-id", "news");
		project.setParameter(CONFIG + "syndication-feed-active", active);
		project.setParameter(CONFIG + "syndication-feed-title", "News");
		project.setParameter(CONFIG + "syndication-feed-description", "The news");
		project.setParameter(CONFIG + "syndication-feed-url", "http://localhost/feed");
		project.setParameter(CONFIG + "syndication-feed-item-prefix-url", "http://localhost/news");
		project.setParameter(CONFIG + "syndication-feed-type", "rss_2.0");
		project.setParameter(CONFIG + "syndication-feed-td.syndication-feed-target-dm", "<dynament tag=\"result\"/>");
		project.setParameter(CONFIG + "syndication-feed-xpaths.syndication-feed-entry", "item");
		project.setParameter(CONFIG + "syndication-feed-xpaths.syndication-feed-entry-title", "title");
		project.setParameter(CONFIG + "syndication-feed-xpaths.syndication-feed-entry-desc", "text");
		// "@file" selects an item's file attribute, which becomes the tail of the item link.
		project.setParameter(CONFIG + "syndication-feed-xpaths.syndication-feed-entry-ds-content", "@file");
		return project;
	}

	@Test
	void entriesOfTheDynamentResultBecomeTheItemsOfTheFeed() throws Exception {
		// as readConfiguration sets it from the project's syndication-config (which checks the feed
		// user through the IUSER iolet, which the licence refuses here)
		ContentSyndicationConfiguration conf = new ContentSyndicationConfiguration(new SyndFeedImpl());
		conf.setActive(true);
		conf.setTitle("News");
		conf.setDescription("The news");
		conf.setLink("http://localhost/feed");
		conf.setItemPrefixUrl("http://localhost/news");
		conf.setFeedType("rss_2.0");
		conf.setDynament("<dynament tag=\"result\"/>");
		conf.setEntryXPath("item");
		conf.setTitleXPath("title");
		conf.setEntryDescXPath("text");
		conf.setDeliveryserverContentXPath("@file");
		conf.setContentXPath("text");
		conf.setLangXPath("lang");
		conf.setPublishDateXPath("date");
		conf.setDateFormat("yyyy-MM-dd");
		// parseRootNode gets the page element and the dynament text, and the dynament's tag
		// "result" picks the result element, under which "item" selects the two entries.
		Node root = FeedProcessor.parseRootNode(XmlDocumentStringHandler.createDocument(
				"<page><result><lang>de</lang><item file=\"a.htm\"><title>First</title><text>one</text><date>2015-03-01</date></item>"
						+ "<item file=\"b.htm\"><title>Second</title><text>two</text></item></result></page>").getDocumentElement(),
				conf.getDynament());

		// The feed comes back as text, so the checks below search it for RSS elements.
		String feed = FeedProcessor.buildFeed(null, root, conf, new PlaceholderTokenController(null, "sid", "sid", false, false));

		assertTrue(feed.contains("<rss") && feed.contains("version=\"2.0\""), feed);
		// The language "de" is read with the lang XPath from the result, not from a setting.
		assertTrue(feed.contains("<title>News</title>") && feed.contains("<language>de</language>"), feed);
		// 2015-03-01 parsed with yyyy-MM-dd is a Sunday, so the RSS date begins "Sun, 01 Mar
		// 2015"; only the first item has a date.
		assertTrue(feed.contains("<pubDate>Sun, 01 Mar 2015"), feed);
		assertTrue(feed.contains("<title>First</title>") && feed.contains("<title>Second</title>"), feed);
		assertTrue(feed.contains("<link>http://localhost/news/a.htm</link>"), feed);
		assertTrue(feed.contains("<link>http://localhost/news/b.htm</link>"), feed);
	}

	/**
	 * XFEED serves the feed of the project and feed id of its path: the project's feed "news" is read
	 * (its feed user is checked through the IUSER iolet, which the licence refuses here), another id or
	 * an unknown project is not found.
	 */
	@Test
	void webletServesTheFeedOfItsPath() throws Exception {
		// The timestamp suffix gives each run its own project name in the registry.
		String project = "junitfeed" + System.currentTimeMillis();
		RegistryService registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			// Only the feed id is stored; that is enough for feed "news" to be found, since the
			// request then fails at the user check instead of as not found.
			block.getParameterHandler("reddot.xmaps.projects." + project + ".syndication-config.news").setParameter("syndication-feed-id", "news");
			block.commitOnCleanup();
		}
		// removeProject in finally unregisters the project even when an assertion fails.
		RunningProgram.addProject(project, "feeds");
		try {
			Map<String, Object> status = new HashMap<>();
			// Feed "news" is found, so the request goes on to the IUSER check and fails with
			// RemoteExecutionException.
			Exception refused = assertThrows(RemoteExecutionException.class, () -> serve("/xfeed/" + project + "/news", status));
			assertTrue(refused.getMessage().contains("iolet IUSER not found!"), refused.getMessage());
			serve("/xfeed/" + project + "/other", status);
			// The project has no feed "other", so the weblet answers with sendError 404.
			assertEquals(404, status.get("sendError"));
			// The map is cleared so that the next 404 can only come from the third request.
			status.clear();
			// The project name plus "unknown" names a project that was never added.
			serve("/xfeed/" + project + "unknown/news", status);
			assertEquals(404, status.get("sendError"));
		} finally {
			RunningProgram.removeProject(project);
		}
	}

	/**
	 * Runs ContentSyndicationWeblet for a request to path; the response body goes to a buffer that
	 * is not read, and status collects what the response records.
	 */
	private static void serve(String path, Map<String, Object> status) throws Exception {
		DSWebletRequest request = WebletRequestUtils.scanRequest(ThreadId.DUMMY, RunningProgram.request(path));
		new ContentSyndicationWeblet().handleRequest(session, request,
				new DSWebletResponseImpl(RunningProgram.response(new ByteArrayOutputStream(), status), request));
	}

	@Test
	void inactiveFeedRunsNoDynament() throws Exception {
		ContentSyndicationConfiguration conf = new ContentSyndicationConfiguration(new SyndFeedImpl());
		conf.setActive(false);
		conf.setDynament("<dynament tag=\"result\"/>");

		// With active false, callDynament returns null.
		assertNull(FeedProcessor.callDynament(session, conf.getDynament(), Collections.emptyMap(), conf));
	}

	@Test
	void otherFeedIdGivesAConfigurationWithoutDynament() throws Exception {
		// Asks for id "other" while the project defines only "news", so no dynament and no title
		// are taken over.
		ContentSyndicationConfiguration conf = FeedProcessor.readConfiguration(session, "feedproject", project("true"), new SyndFeedImpl(), "other");

		assertNull(conf.getDynament());
		assertNull(conf.getTitle());
	}

	@Test
	void unknownFeedTypeIsRss20() {
		assertEquals(SyndicationFeed.ATOM_1_0, SyndicationFeed.getFeed("atom_1.0"));
		// An unrecognised name such as "rss_9" falls back to RSS_2_0.
		assertEquals(SyndicationFeed.RSS_2_0, SyndicationFeed.getFeed("rss_9"));
	}
}
