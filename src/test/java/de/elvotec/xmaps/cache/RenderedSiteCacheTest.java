package de.elvotec.xmaps.cache;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.rendering.RenderedSite;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The cache of rendered pages of the started program (RENDEREDSITECACHE): a page rendered from a
 * stylesheet and a content is dropped when the cluster announces a change of that content, and all
 * pages are dropped by the "clear rendered site cache" message.
 */
class RenderedSiteCacheTest {

	/** a page of project junitrsc rendered from page.xsl and news.xml (as the PSX requests name them) */
	private static final String PAGE = "#RDE-PSX:junitrsc/page.xsl/news.xml";

	private static RunningProgram program;

	private static RenderedSiteCache cache;

	private static WebletSession webletSession;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("rendered-site-cache-test");
		// The cache of the started program, the same one the cluster messages act on.
		cache = (RenderedSiteCache) Startup.getDiscoverSingleton().get(SingletonEnum.RENDEREDSITECACHE);
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "renderedsitetest", true);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/** the messages are sent within a request of the session (whose thread has the session as requestor) */
	@BeforeEach
	void beginRequest() {
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
	}

	@AfterEach
	void endRequest() {
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	/**
	 * The page is bound straight into the cache under the key, without rendering, and the entry is
	 * checked before any message is sent.
	 */
	private static RenderedSite render(String key) {
		RenderedSite page = new RenderedSite();
		page.setValue("<html>the news</html>");
		cache.bindVariant(key, page);
		assertNotNull(cache.lookupEntry(key));
		return page;
	}

	@Test
	void pageIsDroppedWhenItsContentChanges() {
		RenderedSite news = render(PAGE);
		// Same stylesheet and project but another content; it must stay valid, so dropping is per
		// content.
		RenderedSite other = render("#RDE-PSX:junitrsc/page.xsl/other.xml");

		// The project and content named match those in the PAGE key.
		ClusterCommunicationUtils.sendStandardActionNotification(new ContentAction("junitrsc", "news.xml", (short) 1, true, 0, "news.xml", false));

		// The dropped page is seen as invalid on the object already held.
		assertFalse(news.isValid());
		assertTrue(other.isValid());
	}

	@Test
	void allPagesAreDroppedByTheClearMessage() {
		render(PAGE);

		// The CLEAR_RSC script message removes every entry, so the lookup finds nothing.
		ClusterCommunicationUtils.sendStandardNotification(ClusterCommunicationUtils.createScriptPrefix(null, null, "dummy", "CLEAR_RSC").toString());

		assertNull(cache.lookupEntry(PAGE));
	}
}
