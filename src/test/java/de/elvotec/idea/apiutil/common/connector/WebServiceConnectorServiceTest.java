/*
 * Checks that an endpoint chosen by an event listener is used for one request only. A program and
 * a session are started once, along with a local HttpServer on a free port. The server records
 * each request path in the shared paths list and answers with an empty SOAP body. The test points
 * the connector data at /configured and swaps FireEventUtils' static declaration store for one
 * whose single action rewrites the request's endpoint to /chosen. It then executes the connector
 * and restores the store. Afterwards exactly one call must have reached /chosen, and the connector
 * data must still hold /configured.
 */
package de.elvotec.idea.apiutil.common.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclarationStore;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.util.discovery.SingletonEnum;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A web service connector sends its SOAP envelope to the endpoint of its connector data, or to the
 * one that a listener of the event before the execution chose for the request.
 */
class WebServiceConnectorServiceTest {

	/**
	 * The server's handler removes the ping element from this envelope, so the request carries one
	 * body element and the response body is empty.
	 */
	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Body><ping/></soapenv:Body></soapenv:Envelope>";

	private static RunningProgram program;
	private static Session session;
	private static HttpServer server;
	private static String base;

	/** the paths the web service was called under */
	private static final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("wsconnector-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "wsconnectortest", true).getIoletSession();
		// Port 0 lets the system pick a free port; the actual port is read back at 66 to build
		// base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler runs on the server's threads, which is why paths is a synchronized list.
		server.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			byte[] body = ENVELOPE.replace("<ping/>", "").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The response length is sent first, so the body written next must have exactly
			// body.length bytes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		// Stopping with a delay of 0 closes the server at once, before the program itself is
		// stopped.
		server.stop(0);
		program.stop();
	}

	/** the endpoint a listener chose serves this request, and the connector keeps its own */
	@Test
	void endpointChosenByAListenerServesThisRequestOnly() throws Exception {
		Attribute attr = BAO.Attribute().newAttribute("junitws");
		BAO.Attribute().setAttrValue(attr, "ws-active", "true");
		BAO.Attribute().setAttrValue(attr, "ws-service.ws-wsdlsoap.ws-target.ws-url", base + "/configured");
		BAO.Attribute().setAttrValue(attr, "ws-service.ws-wsdlsoap.ws-binding.ws-transport", "http");
		BAO.Attribute().setAttrValue(attr, "ws-service.ws-wsdlsoap.ws-binding.ws-style", "document");
		// The data is read from the attribute, whose target URL points at the /configured path of
		// the local server.
		WebServiceConnectorData data = WebServiceConnectorData.newInstance(session, "junitws", attr);
		EventAction chooser = new EventAction() {
			public EventParameter[] getEventActionParameter() {
				return new EventParameter[0];
			}

			// The event object is looked up under the context key and cast to
			// WebServiceRequestImpl; any other event object would throw ClassCastException here.
			public EventActionResult process(EventContext eventCtx) {
				((WebServiceRequestImpl) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj"))
						.setTargetEndpointURL(base + "/chosen");
				return null;
			}

			public String getActionName() {
				return "chooser";
			}
		};
		// setDeclarationStore has no matching getter, so the current private static store is read
		// by reflection to restore it later.
		Field store = FireEventUtils.class.getDeclaredField("declarationStore");
		store.setAccessible(true);
		EventDeclarationStore programStore = (EventDeclarationStore) store.get(null);
		// The lambda ignores the event, context and exclusions, so every event fired during
		// execute gets the chooser action.
		FireEventUtils.setDeclarationStore((event, ctx, excluded) -> Collections.singletonList(chooser));
		try {
			WebServiceRequestImpl request = new WebServiceRequestImpl(session);
			request.setSoapEnvelope(ENVELOPE);
			new WebServiceConnectorService(session, data).execute(request);
		} finally {
			// Restoring in finally keeps the replacement store from leaking into other tests even
			// if execute throws.
			FireEventUtils.setDeclarationStore(programStore);
		}

		// A singleton list means exactly one request was sent and none went to /configured.
		assertEquals(Collections.singletonList("/chosen"), paths);
		// The connector's own endpoint must stay unchanged after the per-request override.
		assertEquals(base + "/configured", data.getTargetEndpointURL());
	}
}
