package de.elvotec.xmaps.rendering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.content.ContentIolet;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.project.Projects;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The weblet XCHG ({@link XmlExchangeWeblet}) of the running program renders the pages of a
 * project's stored xml content and stylesheet. Through the program the weblet and the content
 * iolet XCONTENT are refused by the licence check; the weblet is called directly (its exception
 * handed to its handleException as the program does) and its session hands the content requests
 * to the iolet's do-method.
 */
class XmlExchangeWebletTest {

	private static final String PROJECT = "junitxchg" + System.currentTimeMillis();

	private static RunningProgram program;

	private static WebletSession session;

	private static IoletSession iolets;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("xchg-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		WebletSession real = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/xchg"), "xchgtest", true);
		iolets = handingContentRequests(IoletSession.class, real.getIoletSession());
		session = handingContentRequests(WebletSession.class, real);
		ThreadCenter.getThreadInfo().setRequestor(real);
		ContentController contents = ControllerFactory.getContentController(RunningProgram.addProject(PROJECT, "pages"));
		store(contents, real, "pages/page.xml", 0, "<page xmlns:rde-dm=\"http://www.elvotec.de/rde/ns/dm\"><title>Hello</title>"
				+ "<rde-dm:attribute mode=\"read\" source=\"request\" attribute=\"junitxchgname\" tag=\"notag\"/></page>");
		store(contents, real, "pages/page.xsl", 1, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/page\"><h1><xsl:value-of select=\"title\"/></h1><p><xsl:value-of select=\".\"/></p></xsl:template>"
				+ "</xsl:stylesheet>");
		StandardContent image = contents.createContent(real.getIoletSession(), "img/logo.png", 2, "content img/logo.png");
		BLOB png = BAO.BLOB().newBLOB("logo.png", "image/png");
		BAO.BLOB().setData(png, new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		ContentData data = BAO.BlobContentData().newBlobContentData(png);
		BAO.ContentData().setLocale(data, real.getLocale());
		BAO.StandardContent().add(image, data);
		image.setFinalStatus(true);
		contents.insertContent(real.getIoletSession(), image, true, true);
		store(contents, real, "pages/image.xml", 0, "<page xmlns:rde-rd=\"http://www.elvotec.de/2000/rde/rd\">"
				+ "<logo rde-rd:project=\"" + PROJECT + "\" rde-rd:content=\"img/logo.png\">Logo</logo></page>");
		store(contents, real, "pages/image.xsl", 1, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
				+ " xmlns:rde-dm=\"http://www.elvotec.de/rde/ns/dm\" xmlns:rde-rd=\"http://www.elvotec.de/2000/rde/rd\">"
				+ "<xsl:template match=\"/page\"><rde-dm:image tag=\"logo\"/></xsl:template></xsl:stylesheet>");
		store(contents, real, "pages/whole.xml", 0, "<page xmlns:rde-dm=\"http://www.elvotec.de/rde/ns/dm\"><title>Whole</title>"
				+ "<rde-dm:include content=\"pages/part.xml\"/></page>");
		store(contents, real, "pages/part.xml", 0, "<part xmlns:rde-dm=\"http://www.elvotec.de/rde/ns/dm\">part of "
				+ "<rde-dm:attribute mode=\"read\" source=\"request\" attribute=\"junitxchgname\" tag=\"notag\"/></part>");
		store(contents, real, "pages/loop.xml", 0, "<page xmlns:rde-dm=\"http://www.elvotec.de/rde/ns/dm\"><title>Loop</title>[level]"
				+ "<rde-dm:include content=\"pages/loop.xml\" depth=\"3\"/></page>");
		store(contents, real, "pages/notfound.xml", 0, "<page><title>Not found</title></page>");
		// the project's standard page content_not_found, as the project settings store it
		try (RegistryModificationBlock block = Startup.getDiscoverSingleton().get(RegistryService.class).beginModification()) {
			ParameterHandler page = block.getParameterHandler("reddot.xmaps.projects." + PROJECT + ".standard_pages.notfound");
			page.setParameter("type", "content_not_found");
			page.setParameter("stysheet", "pages/page.xsl");
			page.setParameter("id", "pages/notfound.xml");
			page.setParameter("active", "true");
			block.commitOnCleanup();
		}
		Startup.getDiscoverSingleton().get(DBDataStore.class).clear(Projects.class);
	}

	@AfterAll
	static void stop() throws Exception {
		ThreadCenter.getThreadInfo().setRequestor(null);
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	/**
	 * @return the session handing its XCONTENT requests to the iolet's do-method of the request's
	 *         method (with the iolet session doing the same), as the broker would
	 */
	private static <T extends Session> T handingContentRequests(Class<T> type, T real) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if ("handleRequest".equals(method.getName()) && args[0] instanceof IoletRequestImpl
					&& ((IoletRequestImpl) args[0]).getIoletAlias() == IoletCache.IoletAlias.XCONTENT) {
				IoletRequestImpl request = (IoletRequestImpl) args[0];
				return "GetContent".equals(request.getMethod()) ? new ContentIolet().doGetContent(iolets, request)
						: new ContentIolet().doGetDocument(iolets, request);
			}
			try {
				return method.invoke(real, args);
			} catch (InvocationTargetException ex) {
				throw ex.getTargetException();
			}
		}));
	}

	private static void store(ContentController contents, WebletSession real, String path, int type, String text) {
		StandardContent content = contents.createContent(real.getIoletSession(), path, type, "content " + path);
		BAO.StandardContent().add(content, ContentUtilities.buildContentData(text, (short) type, real.getLocale()));
		content.setFinalStatus(true);
		contents.insertContent(real.getIoletSession(), content, true, true);
	}

	/**
	 * Two requests render the xml content through the stylesheet, each with the value its dynament
	 * reads from the request; an unknown content or project is not found.
	 */
	@Test
	void pagesAreRenderedFromTheXmlContentAndItsStylesheet() throws Exception {
		Map<String, Object> status = new HashMap<>();
		String page = serve("/xchg/" + PROJECT + "/pages/page.xsl/-/pages/page.xml", "first", status);
		assertTrue(page.contains("<h1>Hello</h1>") && page.contains("first"), page);
		page = serve("/xchg/" + PROJECT + "/pages/page.xsl/-/pages/page.xml", "second", status);
		assertTrue(page.contains("<h1>Hello</h1>") && page.contains("second"), page);
		assertEquals(null, status.get("sendError"));
		serve("/xchg/" + PROJECT + "/pages/page.xsl/-/pages/none.xml", "third", status);
		assertEquals(404, status.get("setStatus"));
		status.clear();
		serve("/xchg/junitxchgnone/pages/page.xsl/-/pages/page.xml", "fourth", status);
		assertEquals(404, status.get("sendError"));
	}

	/**
	 * The image dynament of a page links its image with the server's prefix and the session id of
	 * the request.
	 */
	@Test
	void imagesAreLinkedWithThePrefixAndTheSessionId() throws Exception {
		String page = serve("/xchg/" + PROJECT + "/pages/image.xsl/-/pages/image.xml", "image", new HashMap<>());
		assertTrue(page.contains("src=\"/rde/xbcr/" + session.getId() + "/" + PROJECT + "/img/logo.png\""), page);
	}

	/**
	 * A page that includes another content shows the included content with its dynaments run with
	 * the request's values; a content including itself stops at the include depth (3 levels below
	 * the page).
	 */
	@Test
	void pagesShowTheContentsTheyInclude() throws Exception {
		Map<String, Object> status = new HashMap<>();
		String page = serve("/xchg/" + PROJECT + "/pages/page.xsl/-/pages/whole.xml", "fifth", status);
		assertTrue(page.contains("<h1>Whole</h1>") && page.contains("part of fifth"), page);
		assertEquals(null, status.get("sendError"));
		page = serve("/xchg/" + PROJECT + "/pages/page.xsl/-/pages/loop.xml", "sixth", status);
		assertTrue(page.contains("<p>" + "Loop[level]".repeat(4) + "</p>"), page);
	}

	/**
	 * An unknown xml content or stylesheet answers 404 and leads to the project's standard page
	 * content_not_found, which renders (an unknown project stays a bare 404, see above).
	 */
	@Test
	void anUnknownContentShowsTheProjectsContentNotFoundPage() throws Exception {
		Map<String, Object> status = new HashMap<>();
		String page = "/xchg/" + PROJECT + "/pages/page.xsl/-/pages/notfound.xml?rdeStandardPropertyPage=yes";
		for (String path : new String[] {"pages/page.xsl/-/pages/none.xml", "pages/none.xsl/-/pages/page.xml"}) {
			status.clear();
			serve("/xchg/" + PROJECT + "/" + path, "fifth", status);
			assertEquals(404, status.get("setStatus"), path);
			String redirect = (String) status.get("sendRedirect");
			assertTrue(redirect != null && redirect.endsWith(page), path + ": " + redirect);
		}
		String redirect = (String) status.get("sendRedirect");
		String shown = serve(redirect.substring(redirect.indexOf("/xchg/"), redirect.indexOf('?')), "sixth", status);
		assertTrue(shown.contains("<h1>Not found</h1>"), shown);
	}

	/**
	 * A page of a project made known after the start, whose content group aliases are not loaded
	 * yet, is looked up by its content path: it has no contents, so it is not found.
	 */
	@Test
	void aPageOfAProjectAddedLaterIsLookedUpByItsPath() throws Exception {
		String added = PROJECT + "b";
		RunningProgram.addProject(added, "added");
		try {
			Map<String, Object> status = new HashMap<>();
			serve("/xchg/" + added + "/pages/page.xsl/-/pages/page.xml", "seventh", status);
			assertEquals(404, status.get("setStatus"));
		} finally {
			RunningProgram.removeProject(added);
		}
	}

	private static String serve(String path, String name, Map<String, Object> status) throws Exception {
		DSWebletRequest request = WebletRequestUtils.scanRequest(ThreadId.DUMMY, RunningProgram.request(path));
		WebletRequestUtils.setSession(session, request);
		request.setParameter("junitxchgname", name);
		DSWebletResponseImpl response = new DSWebletResponseImpl(RunningProgram.response(new ByteArrayOutputStream(), status), request);
		XmlExchangeWeblet weblet = new XmlExchangeWeblet();
		weblet.init();
		try {
			weblet.handleRequest(session, request, response);
		} catch (Exception ex) {
			// as the program's WebletSessionPoolImpl.handleRequest hands it
			weblet.handleException(ex, session, request, response);
		}
		return response.getOutput() == null ? null : response.getOutput().getValue();
	}
}
