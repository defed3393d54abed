package de.elvotec.liveserver.parameterhandler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The parameter handler cache iolet PHI, called with the set operation another server of the
 * cluster sends (ParameterHandlerUtils.sendSetOperationTask); the licence refusal is checked for
 * every alias by IoletWebletAliasTest.
 */
class CacheIoletTest {
	/**
	 * The nanoTime suffix makes the key unique to this run. stop unbinds it.
	 */
	private static final String KEY = "junit:phi:" + System.nanoTime();

	private static RunningProgram program;
	private static IoletSession session;
	private static ParameterHandlerCacheService service;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("phiiolet-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		service = Startup.getDiscoverSingleton().get(ParameterHandlerCacheService.class);
	}

	@AfterAll
	static void stop() throws Exception {
		// Unbinding first keeps the entry from staying in the cache of the program being stopped.
		service.getCache().unbind(KEY);
		program.stop();
	}

	/** the stored attributes (visits=1), noticing the operations made on the cached handler */
	private static class StoreFetcher implements ParameterHandlerFetcher {
		public ParameterHandler create(CoaSession coaSession, String key) {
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
		}

		/**
		 * True, so changes on the cached handler are recorded as operations. A set operation is
		 * weighed against their time.
		 */
		public boolean noticeOperations() {
			return true;
		}
	}

	/** as sendSetOperationTask builds the request */
	private static Object setOperation(String key, long time, String attributePath, String[] values) throws Exception {
		// The request carries the alias PHI, the operation name and the key. time, attributepath
		// and values are its parameters.
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.PHI, "SetOperation", key);
		request.setParameter("time", time);
		request.setParameter("attributepath", attributePath);
		request.setParameter("values", values);
		// The result is TRUE when the handler is cached here and the set was handled, and FALSE
		// when it is not cached here.
		return new CacheIolet().doSetOperation(session, request).getValue();
	}

	@Test
	void setOfAnotherServerIsAppliedUnlessChangedHereSince() throws Exception {
		CacheEntryValue handler = (CacheEntryValue) service.get(null, KEY, new StoreFetcher());
		// One second in the past, so earlier than the increase below.
		long sent = System.currentTimeMillis() - 1000;
		// This change is recorded as an operation on visits.
		handler.increaseParameter("visits", 1);
		assertEquals("2", handler.getParameter("visits"));

		// sent before the change here: the change here is replayed on top
		assertEquals(Boolean.TRUE, setOperation(KEY, sent, "visits", new String[] { "10" }));
		assertEquals("2", handler.getParameter("visits"));

		// sent after it: the values of the other server stand, the older change here is dropped
		assertEquals(Boolean.TRUE, setOperation(KEY, System.currentTimeMillis() + 1000, "visits", new String[] { "10", "11" }));
		assertArrayEquals(new String[] { "10", "11" }, handler.getParameterValues("visits"));
		// No operation on visits remains to be replayed.
		assertFalse(handler.getOperations().containsKey("visits"));
	}

	@Test
	void setOfAHandlerNotCachedHereIsLeft() throws Exception {
		// The key was never fetched here, so nothing is set and FALSE comes back.
		assertEquals(Boolean.FALSE, setOperation("junit:phi:not-cached", System.currentTimeMillis(), "visits", new String[] { "10" }));
	}
}
