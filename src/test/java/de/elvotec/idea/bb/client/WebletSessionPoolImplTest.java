package de.elvotec.idea.bb.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The periodic session check of the weblet session pool of the started program.
 */
class WebletSessionPoolImplTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("weblet-session-pool-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/** the check keeps the coq ids of the live sessions of both pool types */
	@Test
	void sessionCheckKeepsTheCoqIdsOfBothPoolTypes() throws Exception {
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// One session of each pool type, so the check is shown to keep both.
		String idea = coqIdOfNewSession(pool, WebletSessionPoolType.IDEA);
		String xmaps = coqIdOfNewSession(pool, WebletSessionPoolType.XMAPS);

		// Called directly instead of waiting for the periodic run.
		pool.checkWebletSessions();

		// The coq ids are keyed by id, so the presence of the key is the check.
		assertTrue(pool.getCoqIds().containsKey(idea), "coq id of the IDEA session");
		assertTrue(pool.getCoqIds().containsKey(xmaps), "coq id of the XMAPS session");
	}

	private static String coqIdOfNewSession(WebletSessionPoolImpl pool, WebletSessionPoolType type) throws Exception {
		WebletSession session = pool.createWebletSession(type, RunningProgram.request("/x"), null, true);
		// as the broker sets it at the session's first request
		session.setTimeout(60);
		return pool.createCoqId(session);
	}
}
