package de.elvotec.liveserver.parameterhandler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Locale;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The parameter handler cache of the started program (service PARAMETERHANDLERCACHE with its
 * cache 'parameterHandler', invalid entry handler and cache worker, each managed as an MBean):
 * cached attribute handlers record their changes, and the changes survive an invalidation into the
 * handler fetched anew.
 */
class ParameterHandlerCacheServiceTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("parameterhandler-cache-test");
	}

	@AfterAll
	static void stop() throws Exception {
		// The program is stopped before the log is read, so the worker's shutdown pass has run and
		// logged.
		program.stop();
		// the cache worker's last pass at shutdown runs in the thread that shuts down
		String log = new String(Files.readAllBytes(new File(FileNames.getLogDir(), "rde.log").toPath()), StandardCharsets.UTF_8);
		// A failing destroy of the service writes this message to the log.
		assertFalse(log.contains("destroy of service PARAMETERHANDLERCACHE failed"), log);
	}

	/** Fetches the stored attributes (visits=1) anew on each create. */
	private static class StoreFetcher implements ParameterHandlerFetcher {
		/**
		 * Counts the create and balance calls so the test can tell a cache hit from a new fetch.
		 */
		int created;
		int balanced;

		public ParameterHandler create(CoaSession session, String key) {
			created++;
			MapParameterHandler stored = new MapParameterHandler();
			stored.setParameter("visits", "1");
			return stored;
		}

		public Object getAdditionalInformation() {
			return null;
		}

		public Object getMonitor() {
			return this;
		}

		public void balance(ParameterHandler parameterHandler) {
			balanced++;
		}

		public boolean noticeOperations() {
			return true;
		}
	}

	/** an attribute of an MBean of the program, as a management console reads it */
	private static Object mbean(String keyValues, String attribute) throws Exception {
		// Object names are in the domain com.weldero.deliveryserver.service, with the key
		// properties given.
		return ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("com.weldero.deliveryserver.service:" + keyValues), attribute);
	}

	@Test
	void cacheWorkerIsManaged() throws Exception {
		// Both flush counts are still 0 in this program.
		assertEquals(0L, mbean("name=CacheWorker", "FlushContentCount"));
		assertEquals(0L, mbean("name=CacheWorker", "FlushAggregationRulesCount"));
	}

	@Test
	void contentEntriesOfAContentChangedElsewhereGoWhenItsProjectIsGone() throws Exception {
		ParameterHandlerCacheServiceImpl service = (ParameterHandlerCacheServiceImpl) Startup.getDiscoverSingleton()
				.get(SingletonEnum.PARAMETERHANDLERCACHE);
		// The key is built the way content entries are keyed, so the content action for the same
		// project and page finds it. "junitnoproject" names no project.
		String key = ParameterHandlerUtils.generatePoolKey("junitnoproject", "page.html", Locale.ENGLISH);
		service.get(null, key, new StoreFetcher());
		ContentAction change = new ContentAction("junitnoproject", "page.html", (short) 0, true, 0, "/page.html", false);
		// Only a content marked as attribute-changed leads to its entries being dropped.
		change.setAttributeChanged(true);
		ActionNotification notification = new ActionNotification("notification");
		notification.add(change);
		notification.setAsynchron(true);

		// delivered in a thread of its own, as the registry and the content events send them
		Startup.getDiscoverSingleton().get(DSClusterCommunicationService.class).dispatchNotification(notification);

		// Polled up to 100 times at 50 ms, about 5 seconds, because delivery happens in another
		// thread.
		for (int i = 0; i < 100 && service.get(key, false) != null; i++) {
			Thread.sleep(50);
		}
		assertTrue(service.get(key, false) == null);
	}

	@Test
	void changesOfACachedHandlerAreReplayedOnTheHandlerFetchedAfterInvalidation() throws Exception {
		ParameterHandlerCacheServiceImpl service = (ParameterHandlerCacheServiceImpl) Startup.getDiscoverSingleton()
				.get(SingletonEnum.PARAMETERHANDLERCACHE);
		ParameterHandlerCache cache = service.getCache();
		StoreFetcher fetcher = new StoreFetcher();
		String key = "junit:" + System.nanoTime();
		// The hit count is read before, so only the one hit of the second get is counted.
		long hits = (Long) mbean("type=cache,name=parameterHandler", "HitCount");

		ParameterHandler handler = service.get(null, key, fetcher);
		// These two changes are recorded as two operations on the cached handler.
		handler.increaseParameter("visits", 1);
		handler.addParameter("tags", "news", false);
		// The second get is a hit: the same handler, one create, and one balance across both gets.
		assertSame(handler, service.get(null, key, fetcher));
		assertEquals(1, fetcher.created);
		assertEquals(1, fetcher.balanced);
		assertEquals(hits + 1, mbean("type=cache,name=parameterHandler", "HitCount"));

		// Invalidation hands the key and its two operations to the invalid entry handler.
		cache.invalidate(key);
		assertTrue(((Collection<?>) mbean("type=cache,name=InvalidEntryHandler", "Keys")).contains(key));
		assertEquals(2L, mbean("type=cache,name=InvalidEntryHandler", "OperationCount"));

		// The new fetch creates visits=1 and replays the operations: visits 1 + 1 = 2, and tags
		// gets "news".
		ParameterHandler fetched = service.get(null, key, fetcher);
		assertNotSame(handler, fetched);
		assertEquals(2, fetcher.created);
		assertEquals("2", fetched.getParameter("visits"));
		assertArrayEquals(new String[] { "news" }, fetched.getParameterValues("tags"));

		// the program caches no handlers of this kind: the worker leaves it alone
		cache.unbind(key);
		// After unbind, get with false returns null and fetches nothing.
		assertTrue(service.get(key, false) == null);
	}
}
