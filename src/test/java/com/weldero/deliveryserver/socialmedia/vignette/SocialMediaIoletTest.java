/*
 * Starts a local HTTP server on a free loopback port whose /collab context records each request
 * URI and answers 204. The test then points the registry's reddot.sc_medias configuration_url and
 * the HTTP service rdsm919ae at that server and inserts the user "social.sync". It runs
 * SynchonizeUsers, wakes the send-user updater and polls the recorded URIs for about 20 seconds
 * until that login appears. Teardown removes the registry entries. It then deletes the user, stops
 * the program and stops the server, and these last three run in finally, so they happen even if
 * the removal throws.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.bb.user.UserIolet;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The user synchronisation of the scheduled process "CU:" (iolet XSCMEDIA, SynchonizeUsers) queues
 * the users at the send-user updater of the Vignette service, whose controller sends each one to
 * the community server (a server of the test) through the HTTP service "rdsm919ae" of the registry.
 */
class SocialMediaIoletTest {

	private static RunningProgram program;
	private static RegistryService registry;
	private static IoletSession session;
	private static HttpServer server;

	/** the URIs of the requests the server received */
	private static final List<String> received = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from server.getAddress()
		// when the URL is written; backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler runs on the server's threads, so received is a CopyOnWriteArrayList that the
		// test thread can read while requests are still arriving.
		server.createContext("/collab", exchange -> {
			received.add(exchange.getRequestURI().toString());
			// Status 204 with length -1 sends no response body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		// The server is started before the program, so its address already answers when
		// configuration_url is set.
		server.start();
		program = RunningProgram.start("socialmedia-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler("reddot.sc_medias").setParameter("configuration_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/collab");
			ParameterHandler service = block.getParameterHandler("reddot.idea.httpservice.rdsm919ae");
			// The URL is the placeholder [#param:urlPrefix#] rather than a fixed address; the test
			// expects requests at /collab/usercallback, that is the configuration_url followed by
			// the callback path.
			service.setParameter("url", "[#param:urlPrefix#]");
			service.setParameter("operations.callback.name", "usercallback");
			service.setParameter("operations.callback.path", "/usercallback");
			block.commitOnCleanup();
		}
		User user = BAO.User().newUser("social.sync");
		user.setName("social.sync");
		// The user is inserted through UserIolet, so the synchronisation has a user besides
		// anonymous.
		new UserIolet().doInsertUser(session, new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "InsertUser", user));
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute("reddot.sc_medias.configuration_url");
			block.getParameterHandler().removeAttribute("reddot.idea.httpservice.rdsm919ae");
			block.commitOnCleanup();
		} finally {
			new UserIolet().doDeleteUser(session, new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "DeleteUser", "social.sync"));
			program.stop();
			server.stop(0);
		}
	}

	@Test
	void synchronizedUserReachesTheCommunityServer() throws Exception {
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XSCMEDIA, "SynchonizeUsers", null);
		// The result value is the number of users queued, which must include at least the inserted
		// one.
		int queued = (Integer) new SocialMediaIolet().doSynchonizeUsers(session, request).getValue();
		assertTrue(queued >= 1, Integer.toString(queued));

		// Wakes the send-user updater so it handles its queue now rather than at its next turn.
		Startup.getDiscoverSingleton().get(VignetteService.class).getSendUserUpdater().awake();
		// Polls up to 200 times at 100 ms, about 20 seconds in all, and stops as soon as a URI
		// with login=social.sync has been recorded.
		for (int i = 0; i < 200 && received.stream().noneMatch(uri -> uri.contains("login=social.sync")); i++) {
			Thread.sleep(100);
		}
		assertTrue(received.stream().anyMatch(uri -> uri.startsWith("/collab/usercallback?") && uri.contains("login=social.sync")), received.toString());
		// the anonymous user is not synchronized
		assertTrue(received.stream().noneMatch(uri -> uri.contains("login=anonymous")), received.toString());
		// Once the user has been sent, the updater's queue is empty.
		assertEquals(0, Startup.getDiscoverSingleton().get(VignetteService.class).getSendUserUpdater().getQueueSize());
	}
}
