/*
 * Starts a running program once for the class, takes the weblet session pool from the discovery
 * singletons, and checks that WebmasterMenuUtils.forceMenuContext builds the session's main menu
 * from two session values. The menu must open on the section "project", carry the session's
 * project and default project, be kept in the session, and come back as the same object on a
 * second call.
 */
package de.elvotec.xmaps.weblet.weblets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.MenuContext;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The main menu context of a session as the web forms force it (WebFormImpl, NavigationMenuHelper):
 * made once per session and opened on the project section of the session's project.
 */
class WebmasterMenuUtilsTest {

	private static RunningProgram program;

	private static WebletSessionPoolImpl pool;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("webmaster-menu-test");
		pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void menuOpensOnTheProjectOfTheSessionOnce() throws Exception {
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "menutest", true);
		// Both values are set before the first forceMenuContext call because the assertions below
		// expect the new menu to carry them.
		session.putValue("xmaps.project.id", "junit");
		session.putValue("pfs.xmaps.default.project", "intranet");
		MenuContext menu = WebmasterMenuUtils.forceMenuContext(session);
		assertEquals("project", menu.getSectionName());
		assertEquals("junit", menu.getProject());
		assertEquals("intranet", menu.getDefaultProject());
		// The menu is expected under the session key "cis.menu.mainmenu", and the next call must
		// return that same instance, not build another one.
		assertSame(menu, session.getValue("cis.menu.mainmenu"));
		assertSame(menu, WebmasterMenuUtils.forceMenuContext(session));
	}
}
