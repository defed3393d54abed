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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The red dot helper as the started program registers it (DSHelperProviderService lists
 * RedDotHelper): the preview context of a session and the checks of new attribute names.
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
		session.putValue("xmaps.project.id", "junit");
		RedDotPreviewContext context = helper.getPreviewContext(session);
		assertEquals("ireddot", context.getWebletAlias());
		assertEquals("junit", context.getCurrentProject());
		assertSame(context, helper.getPreviewContext(session));
	}

	@Test
	void newAttributeNameMustBeValidAndNotTaken() {
		RedDotHelper helper = DSHelperProvider.get(RedDotHelper.class);
		MapParameterHandler attributes = new MapParameterHandler();
		attributes.setParameter("list.color", "red");
		assertNull(helper.checkAttributeName(session, attributes, "list", "size"));
		assertEquals(session.getResourceBundle().get("ATT0014E").replace("{name}", "color"),
				helper.checkAttributeName(session, attributes, "list", "color"));
		String illegal = helper.checkAttributeName(session, attributes, "list", "a b");
		assertEquals(session.getResourceBundle().get("ATT2012E"), illegal);
	}
}
