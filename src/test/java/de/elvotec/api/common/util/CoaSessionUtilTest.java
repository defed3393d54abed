package de.elvotec.api.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sessions of the customer API in a request of a weblet session: the service session of the
 * maintenance pool runs as administrator for the request and hands the thread back when released;
 * the weblet session is found by its id and wraps to an API session and back.
 */
class CoaSessionUtilTest {

	private static RunningProgram program;

	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("coa-session-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton()
				.get(SingletonEnum.WEBLETSESSIONPOOL);
		// One weblet session serves all tests, and it is the thread's requestor until stop.
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/x"), "coasessiontest",
				true);
		ThreadCenter.getThreadInfo().setRequestor(session);
	}

	@AfterAll
	static void stop() {
		ThreadCenter.getThreadInfo().setRequestor(null);
		program.stop();
	}

	@Test
	void serviceSessionRunsAsAdministratorUntilReleased() {
		CoaSession service = CoaSessionUtil.createServiceSession();
		// The service session carries the id of the requesting weblet session.
		assertEquals(session.getId(), service.getId());
		assertEquals("SessionAdmin", service.getLogin());
		// While the service session is held, the thread's requestor is the real session behind it.
		assertSame(DSHelperProvider.get(SessionHelper.class).getRealSession(service),
				ThreadCenter.getThreadInfo().getRequestor());

		CoaSessionUtil.releaseServiceSession(service);

		// Releasing the service session hands the thread back, so the next test finds the weblet
		// session as requestor again.
		assertSame(session, ThreadCenter.getThreadInfo().getRequestor());
	}

	@Test
	void webletSessionIsFoundByIdAndWrapsToTheApiSession() {
		assertSame(session, CoaSessionUtil.getWebletSession(session.getId()));
		SessionHelper helper = DSHelperProvider.get(SessionHelper.class);
		CoaSession wrapped = helper.getWrappedSession(session);
		assertEquals(session.getId(), wrapped.getId());
		// Wrapping and unwrapping gives back the very same weblet session object.
		assertSame(session, helper.getRealSession(wrapped));
	}
}
