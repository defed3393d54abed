/*
 * Tests the single sign-on login through the ticket request parameter. The setup starts the
 * program once and writes a connector into the registry. Its ticket has four pipe-separated parts,
 * its hash covers login and timestamp, and its tickets stay valid for ten minutes. Teardown
 * removes the connector again. Each test builds a ticket with ticket(), puts it on a request with
 * request(), and binds a fresh session to that request with session(). It then runs a new
 * authenticator on the pair. The requestor is reset after each test, so one test's session is not
 * left on the thread for the next.
 */
package com.weldero.deliveryserver.authentication.impl.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants.AuthenticationStatus;
import com.weldero.deliveryserver.authentication.api.AuthenticatorService;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.discovery.SingletonEnum;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CMS SSO login of the running program: a connector of the registry (reddot.idea.cmssso)
 * verifies the ticket of its request parameter against its private key: login name, timestamp
 * within the validity and the MD5 hash of the digest pattern. A valid ticket gives the login once
 * per session; a wrong hash or an expired timestamp is refused (the latter marked in the session).
 */
class CmsSSOAuthenticationTest {

	/**
	 * Registry path of the connector; start() writes under it and stop() removes the whole
	 * attribute, so nothing of the test stays in the registry.
	 */
	private static final String CONNECTOR = "reddot.idea.cmssso.cmsssotest";

	/**
	 * Set once in start() for all tests; the pool and the registry are looked up from the
	 * discovery singletons only after the program has started.
	 */
	private static RunningProgram program;

	private static WebletSessionPoolImpl pool;

	private static RegistryService registry;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("cmssso-test");
		pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		// Changes made in the block are written when the try closes, and only because
		// commitOnCleanup() was called; a block closed without it writes nothing.
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler connector = block.getParameterHandler(CONNECTOR);
			connector.setParameter("active", "true");
			// Must be the same name request() uses for the ticket, or the authenticator finds no
			// ticket on the request.
			connector.setParameter("requestParamName", "cmsticket");
			connector.setParameter("digestEncoding", "UTF-8");
			// Matches what ticket() produces: login, timestamp, time bias and hash, separated by
			// "|"; ticket() always sends the bias "+00:00" because it formats the timestamp in
			// GMT.
			connector.setParameter("privateKeys.key1.parameterPattern", "[#LoginName#]|[#Timestamp#]|[#TimeBias#]|[#MD5Hash#]");
			// The hash part must be the MD5 of login and timestamp joined by ":", which is what
			// ticket() hashes when hashOf is null.
			connector.setParameter("privateKeys.key1.digestPattern", "[#LoginName#]:[#Timestamp#]");
			// 600 seconds, so a ticket stamped now passes, and the expired test's ticket, an hour
			// old (3600 s), is six times past the limit.
			connector.setParameter("privateKeys.key1.tsValidityDurationSec", "600");
			block.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// The finally stops the program even if removing the connector throws.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(CONNECTOR);
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	@AfterEach
	void noRequestor() {
		// session() leaves a session as the thread's requestor; clearing it keeps it out of the
		// next test.
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	/**
	 * Builds a ticket in the connector's format: "alice" gives "alice|" plus a 14-digit GMT
	 * timestamp, then "|+00:00|" and 32 hex digits. With hashOf null, the MD5 covers "alice:" plus
	 * that timestamp; any other hashOf is hashed instead, which gives a hash the connector will
	 * not accept.
	 */
	private static String ticket(String login, Date time, String hashOf) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// GMT so that the fixed "+00:00" bias in the ticket is true for the timestamp.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String timestamp = format.format(time);
		byte[] md5 = MessageDigest.getInstance("MD5").digest((hashOf == null ? login + ":" + timestamp : hashOf).getBytes(StandardCharsets.UTF_8));
		// BigInteger with signum 1 reads the digest as positive, and %032x pads it with leading
		// zeros, so the hash part is always 32 hex digits even when the digest starts with zero
		// bits.
		return login + "|" + timestamp + "|+00:00|" + String.format("%032x", new BigInteger(1, md5));
	}

	/**
	 * Wraps a request for "/xdump" as a weblet request of the current thread and sets the ticket
	 * as the "cmsticket" parameter.
	 */
	private static DSWebletRequest request(String ticket) {
		DSWebletRequest request = WebletRequestUtils.scanRequest(ThreadCenter.getThreadInfo().getId(), RunningProgram.request("/xdump"));
		request.setParameter("cmsticket", ticket);
		return request;
	}

	/**
	 * Creates a session for the request as the pool would for the master servlet. First the thread
	 * gets a master-servlet requestor so the pool creates the session with its own session values.
	 * Then the new session becomes the requestor and is attached to the request, which is the
	 * state authenticate() then sees.
	 */
	private static WebletSession session(DSWebletRequest request) throws Exception {
		// as the session pool does for a request of the master servlet (its own session values)
		ThreadCenter.getThreadInfo().setRequestor(new RequestorImpl(null, "MasterServlet", Requestor.RequestorType.XMAPS));
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.XMAPS, request.getHttpServletRequest(), null, true);
		ThreadCenter.getThreadInfo().setRequestor(session);
		WebletRequestUtils.setSession(session, request);
		return session;
	}

	@Test
	void validTicketGivesTheLoginOncePerSession() throws Exception {
		// A timestamp of now lies within the 600-second validity, and the hash covers the right
		// text.
		DSWebletRequest request = request(ticket("alice", new Date(), null));
		WebletSession session = session(request);
		CmsSSOAuthentication authentication = new CmsSSOAuthentication();

		// A null third argument is enough for the ticket check.
		assertEquals(AuthenticationStatus.OK, authentication.authenticate(session, request, null));
		assertEquals("alice", authentication.getAuthName());
		// The session is marked as logged in by SSO, besides the name the authenticator returns.
		assertEquals("true", session.getAttribute("rdeAuthBySSO"));
		assertTrue(session.getValue("sso.connector.postauthentication") != null);
		// A second authenticator on the same session and request yields no name: the ticket logs
		// the session in only once.
		CmsSSOAuthentication again = new CmsSSOAuthentication();
		again.authenticate(session, request, null);
		assertNull(again.getAuthName());
	}

	@Test
	void ticketWithWrongHashIsRefused() throws Exception {
		// The hash covers "mallory" instead of "alice:" plus the timestamp, so login and timestamp
		// are valid but the hash part does not match.
		DSWebletRequest request = request(ticket("alice", new Date(), "mallory"));
		WebletSession session = session(request);
		CmsSSOAuthentication authentication = new CmsSSOAuthentication();

		// Checks only that the status is not OK, not which refusal it is.
		assertFalse(authentication.authenticate(session, request, null) == AuthenticationStatus.OK);
		assertNull(authentication.getAuthName());
		// nor does the authenticator service (as the SOAP Authenticate service asks it) log anyone in
		AuthenticatorService service = (AuthenticatorService) Startup.getDiscoverSingleton().get(SingletonEnum.AUTHENTICATORSERVICE);
		// The authenticator service's ticket check on the same request and session also reports no
		// login.
		assertFalse(service.authenticateBySSOTicket(session, request));
	}

	@Test
	void expiredTicketIsRefusedAndMarked() throws Exception {
		// One hour in the past, 3600 seconds against a validity of 600.
		DSWebletRequest request = request(ticket("alice", new Date(System.currentTimeMillis() - 3600_000L), null));
		WebletSession session = session(request);
		CmsSSOAuthentication authentication = new CmsSSOAuthentication();

		authentication.authenticate(session, request, null);

		assertNull(authentication.getAuthName());
		// Unlike the wrong hash, an expired ticket leaves a failure mark in the session.
		assertEquals("true", session.getAttribute("rdeSSOAuthenticationFailed"));
	}
}
