package com.weldero.deliveryserver.authentication.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants.AuthenticationStatus;

import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The login of the running program as the AuthenticatorService's methods do it
 * (AuthenticationUtils.handleLogin through the IAUTH iolet), for a user stored with a password:
 * without a valid licence the iolet is refused (-501), and the session keeps no logged-in user.
 */
class AuthenticationTest {

	/**
	 * The user the test inserts and deletes; the login is also the session name given to
	 * createWebletSession.
	 */
	private static final String LOGIN = "authenticationtest";

	private static RunningProgram program;

	private static WebletSessionPoolImpl pool;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("authentication-test");
		pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// A user left under this login by an earlier run is removed first, so the insert starts
		// from no user.
		deleteUser();
		User user = BAO.User().newUser();
		BAO.User().setLogin(user, LOGIN);
		BAO.User().setPassword(user, "secret");
		ControllerFactory.getUserController().insertUser(user);
	}

	@AfterAll
	static void stop() {
		// The program is stopped even when deleting the user throws.
		try {
			deleteUser();
		} finally {
			program.stop();
		}
	}

	private static void deleteUser() {
		ManagerService.getUserManager().deleteUser(DBIdent.RDEUSER, null, LOGIN);
	}

	/** logs in as within a request of the session (whose thread has the session as requestor) */
	private static int login(WebletSession session, String login, String password) {
		// handleLogin runs as within a request of this session; the requestor is reset in finally
		// so no later call on this thread sees the session.
		ThreadCenter.getThreadInfo().setRequestor(session);
		try {
			return AuthenticationUtils.handleLogin(session, null, login, password, null, "127.0.0.1", null,
					AuthenticationStatus.UNKNOWN, null, null, -2, false);
		} finally {
			ThreadCenter.getThreadInfo().setRequestor(null);
		}
	}

	/** Without a valid licence the login iolet is refused: no login passes, the right password neither. */
	@Test
	void loginIsRefusedWithoutLicence() throws Exception {
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/xdump"),
				"authenticationtest", true);
		// The right and the wrong password give the same -501: the refusal does not depend on the
		// password.
		assertEquals(-501, login(session, LOGIN, "secret"));
		assertEquals(-501, login(session, LOGIN, "wrong"));
		User nobody = session.getSessionUserData().getUser();
		// The session's user is neither this login nor of auth status 3; the message shows the
		// user when this fails.
		assertTrue(!LOGIN.equals(nobody.getLogin()) && BAO.User().getAuthStatus(nobody) != 3, String.valueOf(nobody));
	}
}
