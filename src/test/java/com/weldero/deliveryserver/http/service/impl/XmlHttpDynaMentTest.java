/*
 * Runs an in-process HTTP server on a free loopback port, starts the program, and writes a
 * registry service whose three operations point at that server. The tests process small pages
 * through the dynament processor and compare what the server received with what replaced the
 * dynament. The server records every request in received, and the tests read only its last entry.
 * stop removes the registry entry before stopping the program and the server.
 */
package com.weldero.deliveryserver.http.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKeyStack;
import de.elvotec.liveserver.placeholder.PlaceholderTokenControllerFactory;
import de.elvotec.liveserver.placeholder.PlaceholderUtils;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.dynament.XmlDynamentProcessor;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The http-DynaMent of a page runs an operation of the HTTP service configured in the registry
 * against a server of the test: it sends the params (the parameter of the page resolved by an
 * rdeHttp inline function) and is replaced by the status, headers and converted body of the answer;
 * the ticket placeholders of a page ask the service as well.
 */
class XmlHttpDynaMentTest {

	/**
	 * Opens the page and p elements and declares both prefixes. process appends the dynament and
	 * the closing tags, so each dynament must be one well-formed fragment that uses these
	 * prefixes.
	 */
	private static final String PAGE = "<page xmlns:rde-dm=\"http://www.elvotec.de/rde/ns/dm\" xmlns:rde-rd=\"http://www.elvotec.de/2000/rde/rd\"><p>";

	/**
	 * The registry key of the service; its last segment is the name the dynaments use, while
	 * "nosuch" finds nothing.
	 */
	private static final String SERVICE = "reddot.idea.httpservice.junitcrm";

	private static RunningProgram program;
	private static RegistryService registry;
	private static WebletSession session;
	private static HttpServer server;

	/** method, URI and body of each request the server received */
	private static final List<String> received = new CopyOnWriteArrayList<>();

	/**
	 * Replaced on every call of process, so afterwards it holds what that processing wrote, such
	 * as rde-rd:dynament-result.
	 */
	private MapParameterHandler request;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the service URL is
		// written.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A POST gets status 301 with an XML oid and a Location header. A path ending in /ticket
		// gets XML with T-1. Anything else gets status 200 with a JSON text.
		server.createContext("/crm", exchange -> {
			// The body is always appended, so a GET with an empty body leaves a trailing space, as
			// in "GET /crm/objects?oid=4711 ".
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean create = exchange.getRequestMethod().equals("POST");
			boolean ticket = exchange.getRequestURI().getPath().endsWith("/ticket");
			byte[] body = (create ? "<xapi><oid>4711</oid></xapi>" : ticket ? "<ticket>T-1</ticket>" : "{\"oid\":\"4711\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", create || ticket ? "text/xml; charset=UTF-8" : "application/json");
			if (create) {
				exchange.getResponseHeaders().add("Location", "http://crm/remoteobject-4711");
			}
			// The declared length is the exact byte count written next.
			exchange.sendResponseHeaders(create ? 301 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The server runs before the program starts, so its port is known when the service is
		// configured.
		program = RunningProgram.start("httpdynament-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// Created once and shared by all tests.
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "httpdynament", true);
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler service = block.getParameterHandler(SERVICE);
			service.setParameter("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/crm");
			service.setParameter("operations.create.name", "object.create");
			service.setParameter("operations.create.method", "POST");
			// The placeholder is filled from the dynament parameter "type", so type=event gives
			// /crm/objects/event.
			service.setParameter("operations.create.path", "/objects/[#param:type#]");
			service.setParameter("operations.read.name", "object.read");
			// No method is set here, yet the test expects GET for this operation.
			service.setParameter("operations.read.path", "/objects");
			service.setParameter("operations.ticket.name", "ticket");
			service.setParameter("operations.ticket.path", "/ticket");
			block.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(SERVICE);
			block.commitOnCleanup();
		} finally {
			program.stop();
			// A delay of 0 stops the server without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	void operationIsAnsweredByTheServer() throws Exception {
		Document page = process("<rde-dm:http mode='operation' name='junitcrm' operation='object.create'>"
				+ "<rde-rd:param name='type'>event</rde-rd:param>"
				+ "<rde-rd:param name='title'>[#request:props#].rdeHttp.getValueFromPropertyList('title')</rde-rd:param></rde-dm:http>");
		// "0" is the result code of a processing that succeeded.
		assertEquals("0", request.getParameter("rde-rd:dynament-result"));
		// The POST sends every parameter form-encoded in the body, including the type already used
		// in the path. The title comes from props through getValueFromPropertyList, so "Fair &
		// Fest" is encoded as Fair+%26+Fest.
		assertEquals("POST /crm/objects/event type=event&title=Fair+%26+Fest", received.get(received.size() - 1));
		Element response = (Element) page.getElementsByTagName("response").item(0);
		// The 301 is reported as it came, not followed.
		assertEquals("301", response.getAttribute("status"));
		assertTrue(DOMHelper.toString(response).contains("<header name=\"Location\" value=\"http://crm/remoteobject-4711\"/>"), DOMHelper.toString(response));
		// The oid element of the XML answer is inserted into the page.
		assertEquals("4711", page.getElementsByTagName("oid").item(0).getTextContent());
	}

	@Test
	void jsonAnswerIsConvertedAsTheStoreSays() throws Exception {
		Document page = process("<rde-dm:http name='junitcrm' operation='object.read'><rde-rd:param name='oid'>4711</rde-rd:param></rde-dm:http>");
		// For a GET the parameters go into the query string and the body stays empty.
		assertEquals("GET /crm/objects?oid=4711 ", received.get(received.size() - 1));
		assertEquals("200", ((Element) page.getElementsByTagName("response").item(0)).getAttribute("status"));
		// the store's default strategy "plain" keeps the JSON text
		assertEquals("{\"oid\":\"4711\"}", page.getElementsByTagName("json").item(0).getTextContent());
	}

	@Test
	void unknownServiceOperationOrModeAnswersItsCode() throws Exception {
		// If the count is unchanged at the end, none of the failing cases reached the server.
		int before = received.size();
		// Each case pairs the attributes of the dynament with the code it expects; the last case
		// has no operation at all.
		String[][] cases = { { "name='nosuch' operation='object.read'", "-37311" }, { "name='junitcrm' operation='nosuch'", "-37521" },
				{ "mode='bogus' name='junitcrm' operation='object.read'", "-37313" }, { "name='junitcrm'", "-37301" } };
		for (String[] dynament : cases) {
			// report-tag names the element that carries the code in its "code" attribute; the same
			// code is expected in the request result.
			Document page = process("<rde-dm:http " + dynament[0] + " report-tag='r'/>");
			assertEquals(dynament[1], request.getParameter("rde-rd:dynament-result"), dynament[0]);
			assertEquals(dynament[1], ((Element) page.getElementsByTagName("r").item(0)).getAttribute("code"), dynament[0]);
		}
		assertEquals(before, received.size());
	}

	@Test
	void ticketPlaceholdersAskTheService() throws Exception {
		// Builds a request from the running program with the dummy thread id and attaches the
		// shared session, so the placeholders work with that session.
		DSWebletRequest webletRequest = WebletRequestUtils.scanRequest(ThreadId.DUMMY, RunningProgram.request("/xdump"));
		webletRequest.setSession(session);
		StringBuilder out = new StringBuilder();
		PlaceholderUtils.replace(PlaceholderTokenControllerFactory.newInstance(session, webletRequest, null, null, null),
				"[#RDE-OTCSTICKET:junitcrm/#][#RDE-SSOTICKET:junitcrm/#]", out);
		// the content server ticket is the answer of the operation "ticket"; no OTDS is configured
		assertEquals("[T-1][]", out.toString());
	}

	/** Processes the dynament in a page as the program does (context as in DynamentKindsTest). */
	private Document process(String dynament) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the prefixed elements would carry no namespace URIs.
		factory.setNamespaceAware(true);
		Document page = factory.newDocumentBuilder().parse(new ByteArrayInputStream((PAGE + dynament + "</p></page>").getBytes(StandardCharsets.UTF_8)));
		// A fresh request handler for each page. props gives the rdeHttp function the title to
		// read.
		request = new MapParameterHandler();
		request.setParameter("props", "title=Fair & Fest\n");
		// The processor works on the wrapper, while the tests read the result from the unwrapped
		// request afterwards.
		WrappedParameterHandler requestParameters = new WrappedParameterHandler(request);
		XmlDynaMentProcessingContext context = new XmlDynaMentProcessingContext();
		context.putValue("session", session.getIoletSession());
		context.getParameterHandlerList().set(requestParameters, NameBean.REQUEST_BEAN);
		context.setDocumentRequestProtocol(DocumentRequestProtocolFactory.newInstance(null));
		context.setData(new DynamentProcessingBean(requestParameters, new MapParameterHandler(), new ParameterHandlerContextKeyStack()));
		// Changes the page in place, which is why the same document is returned.
		XmlDynamentProcessor.process(context, page);
		return page;
	}
}
