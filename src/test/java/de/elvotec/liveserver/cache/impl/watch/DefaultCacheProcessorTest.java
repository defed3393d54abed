/*
 * Runs cache watch passes over caches of a started program and checks which entries remain. The
 * second argument of each CacheWatchContext is the minimum memory. Long.MAX_VALUE keeps the cache
 * from ever being above it, while 0 puts any non-empty cache above it. The parameter handler cache
 * is filled through its service with a fetcher, and the naming service cache is filled by binding
 * directly.
 */
package de.elvotec.liveserver.cache.impl.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintsHolder;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.cache.api.ConstraintsHolderCache;
import de.elvotec.liveserver.cache.api.watch.CacheWatchContext;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCache;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheServiceImpl;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerFetcher;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The cache watch pass over a cache of the started program (the processor each cache builds, here
 * of the parameter handler cache): entries made invalid go at once, valid ones only while the
 * cache is above its minimum memory.
 */
class DefaultCacheProcessorTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		// One program is started for all tests of the class and stopped after the last one.
		program = RunningProgram.start("cache-processor-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/**
	 * Makes an empty MapParameterHandler for any key. The other methods return null, the fetcher
	 * itself or false, or do nothing.
	 */
	private static final ParameterHandlerFetcher FETCHER = new ParameterHandlerFetcher() {
		public ParameterHandler create(CoaSession session, String key) {
			return new MapParameterHandler();
		}

		public Object getAdditionalInformation() {
			return null;
		}

		public Object getMonitor() {
			return this;
		}

		public void balance(ParameterHandler parameterHandler) {
		}

		public boolean noticeOperations() {
			return false;
		}
	};

	@Test
	void invalidEntriesGoAlwaysValidOnesAboveTheMinimumMemory() {
		ParameterHandlerCacheServiceImpl service = (ParameterHandlerCacheServiceImpl) Startup.getDiscoverSingleton()
				.get(SingletonEnum.PARAMETERHANDLERCACHE);
		ParameterHandlerCache cache = service.getCache();
		// The nanoTime prefix gives keys that no earlier test in the same program has used.
		String prefix = "junitwatch" + System.nanoTime() + ":";
		service.get(null, prefix + "a", FETCHER);
		service.get(null, prefix + "b", FETCHER);
		// Only b is invalidated, and a stays valid.
		cache.invalidate(prefix + "b");

		// With minimum memory Long.MAX_VALUE the cache is never above it, so the pass drops only
		// the invalid b.
		cache.getCacheProcessor().process(new CacheWatchContext(LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT), Long.MAX_VALUE, false, true));
		assertNotNull(cache.getEntry(prefix + "a"));
		assertNull(cache.getEntry(prefix + "b"));

		// With minimum memory 0 the cache is above it while it holds anything, so the valid a goes
		// as well.
		cache.getCacheProcessor().process(new CacheWatchContext(LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT), 0L, false, true));
		assertNull(cache.getEntry(prefix + "a"));
	}

	@Test
	void forcedPassWithoutValidEntriesKeepsTheExternalizedValues() {
		ObjectNamingService ons = ObjectNamingService.getInstance();
		String key = "junitwatch.external" + System.nanoTime();
		ons.bind(key, "kept", -1L, CacheConstants.CreationPenalty.IMPOSSIBLE);
		// The value is externalized before the pass, so the assertion checks that the pass leaves
		// such a value readable.
		ons.getEntry(key).externalizeValue();

		ons.getCacheProcessor().process(new CacheWatchContext(LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT), Long.MAX_VALUE, true, false));
		// The lookup still returns the bound value after the pass.
		assertEquals("kept", ons.lookup(key));
	}

	@Test
	void constraintsCacheAboveItsEntryCountIsCutToTheMinimumMemory() {
		ConstraintsHolderCache cache = (ConstraintsHolderCache) Startup.getDiscoverSingleton().get(SingletonEnum.CONSTRAINTSHOLDERCACHE);
		List<ConstraintsHolder> held = new ArrayList<>();
		// one more than the default of 5000 entries
		for (int i = 0; i <= 5000; i++) {
			// Makes 5001 holders, one for each distinct content name from c0.html to c5000.html.
			// The held list keeps every one referenced until the assertion.
			held.add(cache.get(new ConstraintsHolder(BAO.StandardContent().newStandardContent((short) 1, "c" + i + ".html", "", "author"), false), false));
		}

		// The pass gets a minimum memory of 10 * 1024.
		cache.process(new CacheWatchContext(LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT), 10 * 1024L, false, true));
		// Used memory must end exactly at that minimum. The message shows how many holders were
		// added.
		assertEquals(10 * 1024L, cache.getUsedMemory(), held.size() + " holders");
	}
}
