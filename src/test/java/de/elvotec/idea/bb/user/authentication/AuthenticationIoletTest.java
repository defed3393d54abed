/*
 * Calls the IAUTH iolet's do methods directly in a started program holding two users with the
 * password secret. start deletes each login first, so a user left over from an earlier run does
 * not block the insert, then stores both; stop deletes them and stops the program even if a delete
 * fails. The shared session is an XMAPS weblet session for LOGIN, so a successful AuthenticateUser
 * sets its session user, while CheckUserAuthenticate runs on a second session for OTHER and does
 * not make OTHER its session user. A wrong password answers the number 7 in place of a user.
 */
package de.elvotec.idea.bb.user.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants.AuthenticationMethod;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants.AuthenticationStatus;

import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.bb.client.IoletCache.IoletAlias;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.Serializable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The methods of the login iolet IAUTH as their callers send them (AxisServlet, XmlUserDynaMent,
 * PasswordUtils), called on the iolet of the started program with a stored user: the right
 * password answers the user, a wrong one the status 7.
 */
class AuthenticationIoletTest {

	/**
	 * Login of the user authenticated on the shared session.
	 */
	private static final String LOGIN = "authiolettest";

	/**
	 * Login for CheckUserAuthenticate and ChangePassword, kept apart from LOGIN so a password
	 * change cannot affect the first test.
	 */
	private static final String OTHER = "authiolettest2";

	/** the answer to a wrong password */
	private static final Object WRONG_PASSWORD = 7;

	private static RunningProgram program;

	private static IoletSession session;

	/**
	 * Not static: JUnit builds a new test instance, and so a new iolet, for each test method.
	 */
	private final AuthenticationIolet iolet = new AuthenticationIolet();

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("authentication-iolet-test");
		// The pool comes from the discovery singleton and is cast to its implementation to reach
		// createWebletSession.
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/x"), LOGIN, true).getIoletSession();
		for (String login : new String[] {LOGIN, OTHER}) {
			// Deleted with no transaction handler before the insert, so a rerun after an aborted
			// run finds no user of the login.
			ManagerService.getUserManager().deleteUser(DBIdent.RDEUSER, null, login);
			User user = BAO.User().newUser();
			BAO.User().setLogin(user, login);
			BAO.User().setPassword(user, "secret");
			ControllerFactory.getUserController().insertUser(user);
		}
	}

	@AfterAll
	static void stop() {
		// The finally stops the program even when a delete throws.
		try {
			ManagerService.getUserManager().deleteUser(DBIdent.RDEUSER, null, LOGIN);
			ManagerService.getUserManager().deleteUser(DBIdent.RDEUSER, null, OTHER);
		} finally {
			program.stop();
		}
	}

	/**
	 * Puts the given password, null included, into txPassword; the user or login is the request
	 * value.
	 */
	private static IoletRequestImpl request(String method, Serializable value, String password) {
		IoletRequestImpl request = new IoletRequestImpl(IoletAlias.IAUTH, method, value);
		request.setParameter("txPassword", password);
		return request;
	}

	@Test
	void authenticateUserTakesTheUserAsAxisServletSendsIt() throws Exception {
		// AuthenticateUser gets a fresh user carrying only the login, as AxisServlet sends it, and
		// answers the stored user with the auth status 3, now also the session user.
		User user = (User) iolet.doAuthenticateUser(session, request("AuthenticateUser", BAO.User().newUser(LOGIN), "secret")).getValue();
		assertEquals(LOGIN, user.getLogin());
		assertEquals(3, BAO.User().getAuthStatus(user));
		assertEquals(LOGIN, session.getSessionUserData().getUser().getLogin());
		// The same request with a wrong password answers the number instead of a user, so callers
		// must check the type of the value.
		assertEquals(WRONG_PASSWORD, iolet.doAuthenticateUser(session, request("AuthenticateUser", BAO.User().newUser(LOGIN), "wrong")).getValue());
	}

	@Test
	void checkUserAuthenticateAnswersTheUserWithoutLogin() throws Exception {
		IoletSession other = ((WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL))
				.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/x"), OTHER, true).getIoletSession();
		// The value is the login as a string; the method API and txIgnoreUserStatus yes are set as
		// a caller that skips the user status sends them.
		IoletRequestImpl right = request("CheckUserAuthenticate", OTHER, "secret");
		right.setParameter("txAuthMethod", AuthenticationMethod.API);
		right.setParameter("txIgnoreUserStatus", "yes");
		User user = iolet.doCheckUserAuthenticate(other, right).getValue();
		assertEquals(3, BAO.User().getAuthStatus(user));
		assertNotEquals(OTHER, other.getSessionUserData().getUser().getLogin());
		// The wrong password request carries neither the auth method nor the user status
		// parameter.
		assertEquals(WRONG_PASSWORD, iolet.doCheckUserAuthenticate(other, request("CheckUserAuthenticate", OTHER, "wrong")).getValue());

		// the user dynament sends no password but the status of a login already checked
		IoletRequestImpl trusted = request("CheckUserAuthenticate", OTHER, null);
		// With no password, txExtstatus OK and the method API are enough for the user to be
		// answered.
		trusted.setParameter("txExtstatus", AuthenticationStatus.OK);
		trusted.setParameter("txAuthMethod", AuthenticationMethod.API);
		assertEquals(OTHER, ((User) iolet.doCheckUserAuthenticate(other, trusted).getValue()).getLogin());
		// An unknown login answers the message USI0001E, as in the user iolet.
		assertEquals("USI0001E", ((Message) iolet.doCheckUserAuthenticate(other, request("CheckUserAuthenticate", "nosuchlogin", "secret"))
				.getValue()).getCode());
	}

	@Test
	void changePasswordStoresTheNewPassword() throws Exception {
		// The request carries a user with just the login and the new password in PARAM_NEWPASS; no
		// old password is sent.
		IoletRequestImpl change = new IoletRequestImpl(IoletAlias.IAUTH, "ChangePassword", BAO.User().newUser(OTHER));
		change.setParameter(PasswordUtils.PARAM_NEWPASS, "newsecret");
		// A successful change answers a message of type 0.
		assertEquals(0, ((Message) iolet.doChangePassword(session, change).getValue()).getType());
		// The finally sets the password back to secret, since
		// checkUserAuthenticateAnswersTheUserWithoutLogin expects it and test order is not fixed.
		try {
			assertEquals(OTHER, ((User) iolet.doCheckUserAuthenticate(session, request("CheckUserAuthenticate", OTHER, "newsecret")).getValue())
					.getLogin());
			assertEquals(WRONG_PASSWORD, iolet.doCheckUserAuthenticate(session, request("CheckUserAuthenticate", OTHER, "secret")).getValue());
		} finally {
			change.setParameter(PasswordUtils.PARAM_NEWPASS, "secret");
			iolet.doChangePassword(session, change);
		}
		// An unknown login answers USI0001E and changes nothing.
		Message unknown = (Message) iolet.doChangePassword(session,
				new IoletRequestImpl(IoletAlias.IAUTH, "ChangePassword", BAO.User().newUser("nosuchlogin"))).getValue();
		assertEquals("USI0001E", unknown.getCode());
	}
}
