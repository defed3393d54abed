/*
 * Runs the cps dynament in read mode against a project created once for the class, holding two
 * stored contents: news/cps.xml with final status and news/other.xml without. Each call of process
 * parses a small page with one dm:cps element, builds a processing context around a fresh request
 * parameter handler and lets XmlDynamentProcessor rewrite the page in place. The handler is kept
 * in a field so the result code written into it can be read after processing. The session, the
 * project and the thread's requestor are static state set up in start and released in stop, the
 * requestor being reset before the project is removed.
 */
package de.elvotec.xmaps.dynament;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKeyStack;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The cps dynament (mode read) runs the OQL query it builds from its attributes on the object
 * store of a project: the stored contents that fulfil the conditions are its hits.
 */
class CpsDynamentTest {

	/**
	 * The timestamp suffix gives every run a project name of its own, so the project's name
	 * differs between runs.
	 */
	private static final String PROJECT = "junitcps" + System.currentTimeMillis();

	private static RunningProgram program;

	private static WebletSession session;

	private static String guid;

	/**
	 * Shared attribute prefix; the trailing space keeps it apart from the attributes appended
	 * after it.
	 */
	private static final String CONTENTS = "class='de.elvotec.dbaccess.xmaps.content.StandardContentImpl' ";

	/** The request parameters of the last processed page. */
	private MapParameterHandler request;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("cps-dynament");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "cpsdynament", true);
		ContentController contents = ControllerFactory.getContentController(RunningProgram.addProject(PROJECT, "cps queries"));
		// Set before the contents are created and reset in stop, so the session stays the
		// requestor of this thread for every test.
		ThreadCenter.getThreadInfo().setRequestor(session);
		for (String path : new String[] {"news/cps.xml", "news/other.xml"}) {
			StandardContent content = contents.createContent(session.getIoletSession(), path, 1, "cps");
			// Only cps.xml is final, so a condition on finalStatus true matches one of the two
			// contents while a name pattern matches both.
			content.setFinalStatus(path.endsWith("cps.xml"));
			contents.insertContent(session.getIoletSession(), content, true, true);
		}
		// The guid of the content group of cps.xml, queried with the default class and member.
		guid = contents.readContent(session.getIoletSession(), "news/cps.xml", null).getContentGroup().getGuidString();
	}

	@AfterAll
	static void stop() throws Exception {
		ThreadCenter.getThreadInfo().setRequestor(null);
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	@Test
	void readModeListsTheObjectsOfItsQuery() throws Exception {
		// Members, operators and values are split at ';' and paired by position: description =
		// 'cps' and finalStatus = true; only cps.xml is final, so one hit.
		Document page = process(CONTENTS + "member='description;finalStatus' op='=;=' value=\"'cps';true\"");
		assertEquals("1", hits(page));
		assertEquals("cps.xml", ((Element) page.getElementsByTagName("hit").item(0)).getElementsByTagName("rde:name").item(0).getTextContent());
		// The pattern '*.xml' matches both cps.xml and other.xml, so two hits.
		assertEquals("2", hits(process(CONTENTS + "member='name' op='like' value='*.xml'")));
		// the default class and member: the persistent object of the guid (a content group)
		assertEquals("1", hits(process("value='" + guid + "'")));

		// Not passed to hits, which asserts result code "0"; an unknown member leaves a different
		// code, compared directly here.
		process(CONTENTS + "member='nosuch' value='1'");
		assertEquals("-4901", request.getParameter("rde-rd:dynament-result"));
	}

	/** @return the number of hits of the read mode, after its result code is checked */
	private String hits(Document page) {
		// The result code is checked first, so a failed query fails on its code rather than on a
		// missing objects element.
		assertEquals("0", request.getParameter("rde-rd:dynament-result"));
		// A page without an rde-rd:objects element makes item(0) null and this line throw a
		// NullPointerException.
		return ((Element) page.getElementsByTagName("rde-rd:objects").item(0)).getAttribute("hits");
	}

	/** Processes the cps dynament of the read mode with the attributes as the program does (context as in DynamentKindsTest). */
	private Document process(String attributes) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the dm:cps element would carry no namespace URI, only a
		// prefixed name.
		factory.setNamespaceAware(true);
		Document page = factory.newDocumentBuilder().parse(new ByteArrayInputStream(("<page xmlns:dm=\"http://www.elvotec.de/rde/ns/dm\"><p>"
				+ "<dm:cps mode='read' project='" + PROJECT + "' item-tag='hit' " + attributes + "/></p></page>").getBytes(StandardCharsets.UTF_8)));
		// Replaced on every call, so the field only ever shows the parameters of the last
		// processed page.
		request = new MapParameterHandler();
		WrappedParameterHandler requestParameters = new WrappedParameterHandler(request);
		XmlDynaMentProcessingContext context = new XmlDynaMentProcessingContext();
		context.putValue("session", session.getIoletSession());
		context.setCurrentProjectId(PROJECT);
		// The same wrapped handler is registered as the request bean and passed to the processing
		// bean.
		context.getParameterHandlerList().set(requestParameters, NameBean.REQUEST_BEAN);
		context.setDocumentRequestProtocol(DocumentRequestProtocolFactory.newInstance(null));
		context.setData(new DynamentProcessingBean(requestParameters, new MapParameterHandler(), new ParameterHandlerContextKeyStack()));
		XmlDynamentProcessor.process(context, page);
		return page;
	}
}
