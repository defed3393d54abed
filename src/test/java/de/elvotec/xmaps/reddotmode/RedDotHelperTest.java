/*
 * Starts one program, makes one XMAPS weblet session for all tests, and fetches the RedDotHelper
 * that the program registered with DSHelperProvider. The tests then compare the helper's results,
 * and the entries of LRU handlers built on that session, with the values expected.
 */
package de.elvotec.xmaps.reddotmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.content.ContentLRUHandler;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The red dot helper as the started program registers it (DSHelperProviderService lists
 * RedDotHelper): the preview context of a session and the checks of new attribute names; and the
 * red dot, preview and content LRU lists the session makes under their session value names.
 */
class RedDotHelperTest {

	private static RunningProgram program;

	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("reddot-helper-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "reddottest", true);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void previewContextIsMadeOnceForTheProjectOfTheSession() {
		RedDotHelper helper = DSHelperProvider.get(RedDotHelper.class);
		// The project id has to be in the session before the first getPreviewContext, because the
		// context takes its current project from it.
		session.putValue("xmaps.project.id", "junit");
		RedDotPreviewContext context = helper.getPreviewContext(session);
		assertEquals("ireddot", context.getWebletAlias());
		assertEquals("junit", context.getCurrentProject());
		// A second call returns the same object, so the context is made once and kept for the
		// session.
		assertSame(context, helper.getPreviewContext(session));
	}

	@Test
	void newAttributeNameMustBeValidAndNotTaken() {
		RedDotHelper helper = DSHelperProvider.get(RedDotHelper.class);
		MapParameterHandler attributes = new MapParameterHandler();
		// "list.color" is taken and "size" is free, so "size" gives null, "color" gives ATT0014E
		// with {name} replaced by "color", and the name "a b" with its space gives ATT2012E.
		attributes.setParameter("list.color", "red");
		assertNull(helper.checkAttributeName(session, attributes, "list", "size"));
		assertEquals(session.getResourceBundle().get("ATT0014E").replace("{name}", "color"),
				helper.checkAttributeName(session, attributes, "list", "color"));
		String illegal = helper.checkAttributeName(session, attributes, "list", "a b");
		assertEquals(session.getResourceBundle().get("ATT2012E"), illegal);
	}

	@Test
	void sessionMakesTheLruListsUnderTheirNames() {
		// forceValue makes the handler the first time, and getValue then returns the same
		// instance.
		RedDotLRUHandler reddot = session.forceValue(RedDotLRUHandler.SESSION_REDDOT_LRU);
		assertSame(reddot, session.getValue(RedDotLRUHandler.SESSION_REDDOT_LRU));
		assertEquals("reddot", reddot.getName());
		// The name is "preview." followed by the project, for example "preview.junit".
		PreviewLRUHandler preview = session.forceValue(PreviewLRUHandler.getPreviewLruName("junit"));
		assertEquals("preview.junit", preview.getName());
		assertEquals(ContentLRUHandler.class, session.forceValue(ContentLRUHandler.SESSION_CONTENT_LRU).getClass());
		assertEquals(PreviewAttributeLRUHandler.class, session.forceValue(PreviewAttributeLRUHandler.SESSION_PREVIEW_ATTR_LRU).getClass());
	}

	@Test
	void redDotEntryKeepsContentWebletProjectStylesheetAndXmlWithoutSessionAndQuery() {
		RedDotLRUHandler reddot = new RedDotLRUHandler(session);
		// The newest entry comes first. The null xml gives "//xredd/junit/page.xsl/". The full URL
		// loses its host, session id and query, and its xml name is put in front, giving
		// "/index.xml/xredd/junit/page.xsl/index.xml".
		reddot.putRedDot("http://localhost:8080/xredd/SID-ABC/junit/page.xsl/index.xml?rdeLocale=en", "index.xml");
		reddot.putRedDot("/xredd/junit/page.xsl", null);
		assertEquals(List.of("//xredd/junit/page.xsl/", "/index.xml/xredd/junit/page.xsl/index.xml"), reddot.getLRUs());
	}

	@Test
	void previewEntryHoldsSessionLoginAndUrlWithItsParameters() {
		PreviewLRUHandler preview = new PreviewLRUHandler(session, "junit");
		// Session id, login and URL are joined by "~~~", and the extra parameters are added to the
		// URL's query with "&".
		preview.putPreviewUrl(session, "/cps/xredd/junit/page.xsl/index.xml?a=1", "b=2");
		assertEquals(List.of(session.getId() + "~~~" + session.getLogin() + "~~~/cps/xredd/junit/page.xsl/index.xml?a=1&b=2"),
				preview.getLRUs());
	}
}
