/*
 * Runs rendering inside a started program: start brings the program up and opens one XMAPS weblet
 * session that all tests share, and stop shuts it down. Stylesheets and pages are built with
 * parse. For the image test, process expands the stylesheet's dynaments in a context built around
 * that session, and an engine from XslEngineFactory then prepares and renders it. Other tests
 * query XslEngineCache, which must be the discovered singleton, and read its counters through the
 * platform MBean, or check how DocumentRequestProtocol records xsl parameter dependencies and
 * keeps its state when cloned.
 */
package de.elvotec.xmaps.rendering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKeyStack;
import de.elvotec.mlsupport.xslEngines.ToStringXslEngine;
import de.elvotec.mlsupport.xslEngines.XslEngine;
import de.elvotec.mlsupport.xslEngines.XslEngineCache;
import de.elvotec.mlsupport.xslEngines.XslEngineCacheEntry;
import de.elvotec.mlsupport.xslEngines.XslEngineFactory;
import de.elvotec.mlsupport.xslEngines.XslEntryKey;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.dynament.XmlDynamentProcessor;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;
import de.elvotec.xmaps.rendering.drp.PortletDependency;
import de.elvotec.xmaps.rendering.drp.XslParamData;

import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Renders as the started program does: the dynaments of a stylesheet are processed through the
 * program's dynament factory, RenderingUtils completes the stylesheet header, and the engines come
 * from the program's XslEngineCache and its XslEngineFactory; the cache counts its lookups in its
 * MBean.
 */
class RenderingTest {

	/**
	 * Started once for the whole class and stopped in stop after the last test.
	 */
	private static RunningProgram program;

	/**
	 * Null until start runs; process puts its iolet session into the dynament context, and the
	 * cache-miss and xsl-parameter tests pass it along.
	 */
	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("rendering-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// No servlet request is given here, so the session is not tied to any request path.
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "renderingtest", true);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void stylesheetWithAnImageDynamentRendersTheImageOfTheContent() throws Exception {
		Document xsl = parse("<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:rde-rd='http://www.elvotec.de/2000/rde/rd'"
				+ " xmlns:rde-dm='http://www.elvotec.de/rde/ns/dm'><xsl:template match='/page'>"
				+ "<rde-dm:image tag='pic' border='0'/></xsl:template></xsl:stylesheet>");
		// Dynaments are expanded before the header is completed and before prepare, so the engine
		// only sees what the image dynament produced and never the raw rde-dm:image element.
		process(xsl);
		RenderingUtils.insertXslRequestHeader(xsl);

		XslEngine engine = XslEngineFactory.getInstance().getEngine();
		engine.prepare(xsl);
		engine.addParameter("rdeAbsolutePrefix", "/cps");
		engine.addParameter("rdeSessionID", "S1");
		// The expected tag follows from the inputs: src joins prefix /cps, xbcr, session S1,
		// project junit and content logo.png from the pic element; alt is its text Logo; border
		// comes from the dynament's attribute.
		String html = engine.render(parse("<page xmlns:rde-rd='http://www.elvotec.de/2000/rde/rd'>"
				+ "<pic rde-rd:project='junit' rde-rd:content='logo.png'>Logo</pic></page>"), null);
		assertEquals("<img src=\"/cps/xbcr/S1/junit/logo.png\" alt=\"Logo\" border=\"0\">", html.trim());
	}

	@Test
	void reservedToStringStylesheetIsAnsweredByTheCacheWithoutAContent() throws Exception {
		XslEngineCache cache = Startup.getDiscoverSingleton().get(XslEngineCache.class);
		assertSame(XslEngineCache.getInstance(), cache);
		// The reserved name rdetostring.xsl gets an entry with a null session, even though the
		// project has no such content.
		XslEngineCacheEntry entry = cache.getEntry(new XslEntryKey(false, "junit", "rdetostring.xsl", "", "en"), null, null, null);
		XslEngine engine = entry.getXslEngine(null);
		// The engine copies its input through unchanged, so the trimmed output equals the input
		// markup.
		assertEquals("<page><p>text</p></page>", engine.render(parse("<page><p>text</p></page>"), null).trim());
	}

	@Test
	void cacheMBeanCountsTheLookupOfAStylesheetNoContentHas() throws Exception {
		XslEngineCache cache = Startup.getDiscoverSingleton().get(XslEngineCache.class);
		ObjectName name = new ObjectName("com.weldero.deliveryserver.service:type=cache,name=XslEngineCache");
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The counters are read first because other lookups in the same program have already
		// raised them; only the change caused by this test is checked.
		long lookups = (Long) server.getAttribute(name, "LookupCount");
		long mishits = (Long) server.getAttribute(name, "MishitCount");

		// For a stylesheet with no content, getEntry returns null and adds one lookup and one
		// mishit; for example, counts of 5 and 2 become 6 and 3.
		assertNull(cache.getEntry(new XslEntryKey(false, "junit", "nosuch.xsl", "", "en"), session, null, null));
		assertEquals(lookups + 1, server.getAttribute(name, "LookupCount"));
		assertEquals(mishits + 1, server.getAttribute(name, "MishitCount"));
	}

	/** The cache dependency on an xsl parameter holds the request's value whole, quote included. */
	@Test
	void xslParameterDependencyHoldsAValueWithAQuote() throws Exception {
		DocumentRequestProtocol xslDrp = DocumentRequestProtocolFactory.newInstance(null);
		// The xsl parameter name takes its value from the request parameter junitname.
		xslDrp.addXslParameter(new XslParamData(new NameBean(AttributeConstants.Source.REQUEST, "junitname"), "name"));
		DSWebletRequest request = WebletRequestUtils.scanRequest(ThreadId.DUMMY, RunningProgram.request("/xchg"));
		request.setParameter("junitname", "it's");
		DocumentRequestProtocol drp = DocumentRequestProtocolFactory.newInstance(null);
		// Resolves the parameter against the request and records the value it read as an attribute
		// dependency in drp, not in xslDrp.
		RenderingUtils.setXslParameters(new ToStringXslEngine(), drp, xslDrp, session, request, null, true);
		String dependency = drp.getAttributeDependencies().get(0).getEntry().toString();
		// The closing brace right after it's shows the value was kept whole and not cut at the
		// apostrophe.
		assertTrue(dependency.contains("value=it's}"), dependency);
	}

	/** The copy of a protocol whose minimum leasing time is ignored keeps it ignored (-1). */
	@Test
	void copyOfAProtocolKeepsItsIgnoredLeasingTime() {
		DocumentRequestProtocol drp = DocumentRequestProtocolFactory.newInstance(null);
		// Ignoring the minimum leasing time sets it to -1, and the clone must report that same
		// value.
		drp.ignoreMinLeasingtime("junit");
		assertEquals(-1, drp.clone().getMinLeasingtime());
	}

	/** The copy of a protocol keeps the portlets the document renders. */
	@Test
	void copyOfAProtocolKeepsItsPortletDependencies() {
		DocumentRequestProtocol drp = DocumentRequestProtocolFactory.newInstance(null);
		drp.getPortletDependencies().add(new PortletDependency("window", "connector", "xchg"));
		// The lists are compared with equals, so the clone must hold an equal PortletDependency.
		assertEquals(drp.getPortletDependencies(), drp.clone().getPortletDependencies());
	}

	/**
	 * Builds the smallest context the dynament processor needs. One empty request handler is
	 * registered as the REQUEST bean and also passed to the processing bean, the project is junit,
	 * and the protocol is new. The document is changed in place.
	 */
	private static void process(Document document) {
		MapParameterHandler request = new MapParameterHandler();
		WrappedParameterHandler requestParameters = new WrappedParameterHandler(request);
		XmlDynaMentProcessingContext context = new XmlDynaMentProcessingContext();
		context.putValue("session", session.getIoletSession());
		context.setCurrentProjectId("junit");
		context.getParameterHandlerList().set(requestParameters, NameBean.REQUEST_BEAN);
		context.setDocumentRequestProtocol(DocumentRequestProtocolFactory.newInstance(null));
		context.setData(new DynamentProcessingBean(requestParameters, new MapParameterHandler(), new ParameterHandlerContextKeyStack()));
		XmlDynamentProcessor.process(context, document);
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets the xsl, rde-dm and rde-rd prefixes resolve to their URIs,
		// which the processor and engine match on.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
}
