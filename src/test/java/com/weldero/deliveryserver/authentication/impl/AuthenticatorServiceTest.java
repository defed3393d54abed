package com.weldero.deliveryserver.authentication.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants.AuthenticationStatus;
import com.weldero.deliveryserver.authentication.api.AuthenticatorService;
import com.weldero.deliveryserver.authentication.api.AuthenticationUtils;
import com.weldero.deliveryserver.authentication.impl.external.ExternalAuthentication;
import com.weldero.deliveryserver.authentication.impl.otds.OtdsAuthentication;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.constraints.ConstraintsController;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.attr.BasicCookieHandler;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.discovery.SingletonEnum;

import java.lang.reflect.Proxy;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The authentication methods of the running program reached through its AuthenticatorService
 * (AUTHENTICATORSERVICE) for an anonymous session on a weblet request: each method is given its
 * credentials; the ones it accepts go on to the login, which the licence refuses, so the session
 * stays anonymous; the ones it does not accept never reach the login. A logged-in session is
 * checked against the constraints its connector keeps for every request.
 */
class AuthenticatorServiceTest {

	/**
	 * A prefix only: the test writes and removes EXTERNAL + ".authenticatorservicetest", never the
	 * prefix itself.
	 */
	private static final String EXTERNAL = "reddot.idea.auth.externalauthentication";

	private static final String OTDS = "reddot.idea.auth.otdsauthentication.authenticatorservicetest";

	/**
	 * Ends in the project ID the CIS test sends as rdeProjectID.
	 */
	private static final String CIS = "reddot.xmaps.projects.authenticatorservicetest";

	private static RunningProgram program;

	private static AuthenticatorService service;

	private static WebletSessionPoolImpl pool;

	private static RegistryService registry;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("authenticator-test");
		service = (AuthenticatorService) Startup.getDiscoverSingleton().get(SingletonEnum.AUTHENTICATORSERVICE);
		pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
	}

	@AfterAll
	static void stop() throws Exception {
		// All keys are removed in one committed block, and the program is stopped even when the
		// removal throws.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(EXTERNAL + ".authenticatorservicetest");
			block.getParameterHandler().removeAttribute(CIS);
			block.getParameterHandler().removeAttribute(OTDS);
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	@AfterEach
	void noRequestor() {
		// session() leaves its session as the thread's requestor; clearing it keeps one test's
		// session from being the next test's requestor.
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	/**
	 * The configuration dialogs' notifications drop the configurations the data store keeps (the
	 * registry's own notification is delivered on its own thread, a moment later).
	 */
	private static void configurationChanged() {
		((DBDataStore) Startup.getDiscoverSingleton().get(SingletonEnum.DBDATASTORE)).clear();
	}

	/** A request of the web server's user (remote user) and cookies, read as the session pool reads it. */
	private static DSWebletRequest request(String remoteUser, Cookie... cookies) {
		// Only the remote user and the cookies are overridden. A call without cookies gives a
		// zero-length array, not null: request(null) has no cookies and a null remote user.
		HttpServletRequest http = new HttpServletRequestWrapper(RunningProgram.request("/xdump")) {
			@Override
			public String getRemoteUser() {
				return remoteUser;
			}

			@Override
			public Cookie[] getCookies() {
				return cookies;
			}
		};
		// The request is scanned from the wrapper, so the overridden values are what it reads. The
		// weblet set below answers only getWebletType with XMAPS; every other method gives null,
		// and one with a primitive result would throw NullPointerException, as the proxy cannot
		// unbox null.
		DSWebletRequest request = WebletRequestUtils.scanRequest(ThreadCenter.getThreadInfo().getId(), http);
		// a weblet of the pages (XMAPS), as the session pool sets the weblet the path names
		request.getRequestData().setWeblet((WebletInterface) Proxy.newProxyInstance(WebletInterface.class.getClassLoader(),
				new Class<?>[] { WebletInterface.class },
				(proxy, method, args) -> method.getName().equals("getWebletType") ? WebletInterface.WebletType.XMAPS : null));
		return request;
	}

	/**
	 * Creates the session for the request and binds the two, with the session left as the thread's
	 * requestor.
	 */
	private static WebletSession session(DSWebletRequest request) throws Exception {
		// as the session pool does for a request of the master servlet (its own session values)
		ThreadCenter.getThreadInfo().setRequestor(new RequestorImpl(null, "MasterServlet", Requestor.RequestorType.XMAPS));
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.XMAPS, request.getHttpServletRequest(),
				null, true);
		// The order matters: the pool creates the session under the master-servlet requestor, and
		// only then does the session itself become the requestor the authentication methods run
		// under.
		ThreadCenter.getThreadInfo().setRequestor(session);
		// the user of a new session is the anonymous user of the user database (ServerInfo), which the test database lacks
		BAO.User().setAnonymous(session.getSessionUserData().getUser(), true);
		WebletRequestUtils.setSession(session, request);
		return session;
	}

	private static void assertAnonymous(WebletSession session) {
		// The message shows the user when it is not anonymous; no txAuthMethod is left when no
		// login went through.
		assertTrue(BAO.User().isAnonymous(session.getSessionUserData().getUser()), String.valueOf(session.getSessionUserData().getUser()));
		assertNull(session.getAttribute("txAuthMethod"));
	}

	/**
	 * EXTERNAL: an active configuration accepts the web server's user (status OK, the login name,
	 * the post-authentication data with its user registration settings); through the service the
	 * session stays anonymous, as the login is not allowed here (the licence refuses the IUSER iolet that
	 * CookieHandler.isAuthenticationMethodAllowed asks).
	 */
	@Test
	void externalUserIsAcceptedByAnActiveConfiguration() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			// Sets only this test's own external configuration; another test sets the same key to
			// "false", so each test writes the value it needs and the order of the tests does not
			// matter.
			block.getParameterHandler(EXTERNAL + ".authenticatorservicetest").setParameter("active", "true");
			block.commitOnCleanup();
		}
		// Must follow the commit: the data store would otherwise keep the configuration it read
		// before.
		configurationChanged();
		DSWebletRequest request = request("webserveruser");
		WebletSession session = session(request);
		ExternalAuthentication external = new ExternalAuthentication();

		assertEquals(AuthenticationStatus.OK, external.authenticate(session, request, null));
		assertEquals("webserveruser", external.getAuthName());
		PostAuthenticationData data = (PostAuthenticationData) session.getValue("sso.connector.postauthentication");
		assertEquals("auth_type", data.getSessionAttributeName());
		assertTrue(data.getUserRegistrationConfiguration() != null);

		// Called on the same session the method was just given, after the direct checks above.
		service.authenticate(session, request, null);

		// After the refused login the service has taken the post-authentication data away again.
		assertNull(session.getValue("sso.connector.postauthentication"));
		assertAnonymous(session);
	}

	/** Without an active configuration the web server's user is not accepted. */
	@Test
	void externalUserWithoutActiveConfigurationIsRefused() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			// Same key as in the active test, set to "false" for this test.
			block.getParameterHandler(EXTERNAL + ".authenticatorservicetest").setParameter("active", "false");
			block.commitOnCleanup();
		}
		configurationChanged();
		DSWebletRequest request = request("webserveruser");
		WebletSession session = session(request);
		ExternalAuthentication external = new ExternalAuthentication();

		assertEquals(AuthenticationStatus.FAILED, external.authenticate(session, request, null));
		assertNull(external.getAuthName());
	}

	/** Without a remote user no method finds credentials: no login is tried. */
	@Test
	void requestWithoutCredentialsTriesNoLogin() throws Exception {
		// The unrelated cookie, the unknown project and a parameter that is no ticket give no
		// method credentials; no txLogin shows that no login was tried.
		DSWebletRequest request = request(null, new Cookie("unrelated", "value"));
		request.setParameter("rdeProjectID", "noproject");
		request.setParameter("OTDSTicket", "notaticket");
		WebletSession session = session(request);

		service.authenticate(session, request, null);

		assertNull(request.getParameter("txLogin"));
		assertAnonymous(session);
	}

	/** CMS SSO (SOAP Authenticate service's path): a ticket no connector issued is rejected. */
	@Test
	void unknownSsoTicketIsRejected() throws Exception {
		DSWebletRequest request = request(null);
		request.setParameter("ssoticket", "notaticket");
		WebletSession session = session(request);

		assertFalse(service.authenticateBySSOTicket(session, request));
		assertNull(request.getParameter("txLogin"));
		assertAnonymous(session);
	}

	/**
	 * A session logged in through a connector with EVERYREQUEST constraints is checked on each
	 * request: a request from outside the connector's addresses is denied.
	 */
	@Test
	void loggedInSessionOutsideTheConnectorsConstraintsIsDenied() throws Exception {
		DSWebletRequest request = request(null);
		WebletSession session = session(request);
		// No longer anonymous, the session counts as logged in, so the connector's constraints are
		// checked.
		BAO.User().setAnonymous(session.getSessionUserData().getUser(), false);
		MapParameterHandler constraints = new MapParameterHandler();
		constraints.setParameter("ds-constraint-type", "EVERYREQUEST");
		// 127.0.0.* admits the request: the first authenticate must not throw.
		constraints.setParameter("ds-ip-list", "127.0.0.*");
		session.putValue("sso.connector.constraints", ConstraintsController.newInstance(constraints));

		service.authenticate(session, request, null);
		// 10.*.*.* excludes the request; a new controller is put in the session for the changed
		// list.
		constraints.setParameter("ds-ip-list", "10.*.*.*");
		session.putValue("sso.connector.constraints", ConstraintsController.newInstance(constraints));

		// The exact message is asserted, not only the exception type.
		SecurityException denied = assertThrows(SecurityException.class, () -> service.authenticate(session, request, null));
		assertEquals("access denied", denied.getMessage());
	}

	/**
	 * CPS_COOKIE (CIS): the project's authentication cookie ('login~~~base64(password)') gives login
	 * and password for the password login (status PIPE), once per cookie value and session; an
	 * unsigned cookie is refused; through the service the session stays anonymous (login not allowed).
	 */
	@Test
	void cisCookieGivesTheLoginOncePerSession() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler(CIS).setParameter("cookies.auth-cookie", "true");
			block.getParameterHandler(CIS).setParameter("cookies.auth-cookie-format", "cisauth");
			block.commitOnCleanup();
		}
		configurationChanged();
		// "secret" is "c2VjcmV0" in base64, so the cookie's content is "alice~~~c2VjcmV0".
		String login = "alice~~~" + java.util.Base64.getEncoder().encodeToString("secret".getBytes("UTF-8"));
		// signed as the server signs its cookie values (keyed digest with the configured seed)
		String value = "rde1601cookie" + DigestHandler.newInstance().createHMacDigestString(DigestHandler.Algorithm.DEFAULT, login,
				BasicCookieHandler.getCookieValueDigestSeed()) + login;
		// The cookie name is the configured auth-cookie-format; the value is the fixed prefix,
		// then the keyed digest of the content, then the content.
		DSWebletRequest request = request(null, new Cookie("cisauth", value));
		request.setParameter("rdeProjectID", "authenticatorservicetest");
		WebletSession session = session(request);
		CisAuthentication cis = new CisAuthentication();

		assertEquals(AuthenticationStatus.PIPE, cis.authenticate(session, request, null));
		assertEquals("alice", cis.getAuthName());
		assertEquals("secret", cis.getAuthPassword());
		// A second method in the same session with the same cookie value gives no login: once per
		// cookie value and session.
		CisAuthentication again = new CisAuthentication();
		again.authenticate(session, request, null);
		assertNull(again.getAuthName());

		// an unsigned cookie value is refused
		DSWebletRequest unsigned = request(null, new Cookie("cisauth", login));
		// The unsigned value is tried on a new session, so only the missing signature can refuse
		// it.
		unsigned.setParameter("rdeProjectID", "authenticatorservicetest");
		CisAuthentication refused = new CisAuthentication();
		refused.authenticate(session(unsigned), unsigned, null);
		assertNull(refused.getAuthName());

		// A fresh session with the signed cookie, so the first session's once-per-session mark
		// cannot hide the login; the service still leaves it anonymous.
		DSWebletRequest other = request(null, new Cookie("cisauth", value));
		other.setParameter("rdeProjectID", "authenticatorservicetest");
		WebletSession otherSession = session(other);
		service.authenticate(otherSession, other, null);
		assertAnonymous(otherSession);
	}

	/**
	 * SSO_OTDS: the active OTDS configuration of the registry is found; a ticket the directory
	 * services refuse gives no login and leaves no ticket in the session.
	 */
	@Test
	void refusedOtdsTicketGivesNoLogin() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler otds = block.getParameterHandler(OTDS);
			otds.setParameter("active", "true");
			// A local address where the test expects no directory service to accept the ticket.
			otds.setParameter("otdsauthenticationwsdlurl", "http://localhost:1/otdsws?wsdl");
			otds.setParameter("otdsauthenticationresourceid", "deliveryserver");
			// The authenticator value is written base64-encoded.
			otds.setParameter("otdsauthenticationauthenticator", java.util.Base64.getEncoder().encodeToString("key".getBytes("UTF-8")));
			block.commitOnCleanup();
		}
		configurationChanged();
		// The configuration must be found once the cache is dropped, before any ticket is tried.
		assertEquals("deliveryserver", AuthenticationUtils.getOtdsConfiguration().getResourceId());
		DSWebletRequest request = request(null);
		request.setParameter("OTDSTicket", "refusedticket");
		WebletSession session = session(request);
		OtdsAuthentication otdsAuthentication = new OtdsAuthentication();

		assertEquals(AuthenticationStatus.FAILED, otdsAuthentication.authenticate(session, request, null));
		assertNull(otdsAuthentication.getAuthName());
		// A refused ticket is not kept in the session.
		assertNull(session.getValue("sso.connector.otdsticket"));
	}
}
