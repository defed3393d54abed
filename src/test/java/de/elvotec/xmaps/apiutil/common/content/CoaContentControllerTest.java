package de.elvotec.xmaps.apiutil.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentControllerFactory;
import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.db.access.manager.NonUniqueException;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The content API that scripts, plugins and events use (CoaContentControllerFactory): a content
 * created, inserted and released through it is read back in its draft and released state; one
 * inserted twice without overwriting is refused and the first one kept.
 */
class CoaContentControllerTest {

	private static final String PROJECT = "junitapi" + System.currentTimeMillis();

	private static RunningProgram program;

	private static WebletSession webletSession;

	private static CoaSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("content-api-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "contentapitest", true);
		session = EventDeclarationHelper.createCoaSessionFromSession(webletSession.getIoletSession());
		// the project of the contents, known to the server with a database of its own
		RunningProgram.addProject(PROJECT, "contents of the api");
	}

	@AfterAll
	static void stop() throws Exception {
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	/** scripts and events run within a request of the session (whose thread has the session as requestor) */
	@BeforeEach
	void beginRequest() {
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
	}

	@AfterEach
	void endRequest() {
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	private static CoaContent newContent(CoaContentController contents, String path, String description) throws Exception {
		CoaContent content = contents.createCoaContent(session, PROJECT, path, 1);
		content.setDescription(description);
		return content;
	}

	@Test
	void insertedContentIsReadAsDraftAndAfterReleaseAsFinal() throws Exception {
		CoaContentController contents = CoaContentControllerFactory.getCoaContentController();
		contents.insertCoaContent(session, PROJECT, newContent(contents, "api.xml", "written by a script"), false, true);

		assertEquals("written by a script", contents.readCoaContent(session, PROJECT, "api.xml", 2).getDescription());
		assertNull(contents.readCoaContent(session, PROJECT, "api.xml", 1));

		contents.releaseCoaContent(session, PROJECT, "api.xml");
		assertEquals("written by a script", contents.readCoaContent(session, PROJECT, "api.xml", 1).getDescription());
	}

	@Test
	void contentInsertedTwiceWithoutOverwritingIsRefused() throws Exception {
		CoaContentController contents = CoaContentControllerFactory.getCoaContentController();
		contents.insertCoaContent(session, PROJECT, newContent(contents, "twice.xml", "first"), false, true);

		// the content controller reports the failure through its callback, which the API throws on
		RuntimeException refused = assertThrows(RuntimeException.class,
				() -> contents.insertCoaContent(session, PROJECT, newContent(contents, "twice.xml", "second"), false, true));
		assertInstanceOf(NonUniqueException.class, refused.getCause());
		assertEquals("first", contents.readCoaContent(session, PROJECT, "twice.xml", 2).getDescription());
	}

	/** The contents of a page listed through a read-only or attribute proxy controller refuse a new name. */
	@Test
	void contentsListedThroughAReadOnlyOrProxyControllerKeepTheirName() throws Exception {
		CoaContentController contents = CoaContentControllerFactory.getCoaContentController();
		contents.insertCoaContent(session, PROJECT, newContent(contents, "listed.xml", "listed"), false, true);
		contents.releaseCoaContent(session, PROJECT, "listed.xml");
		for (int flags : new int[] {CoaContentControllerFactory.CONTROLLER_READONLY, CoaContentControllerFactory.CONTROLLER_USE_ATTRIBUTE_PROXY}) {
			CoaContentController controller = CoaContentControllerFactory.getCoaContentController(flags);
			CoaContentPage page = controller.getFirstCoaContentPage(session, controller.createContentFilter(PROJECT), 10, false, false);
			CoaContent content = (CoaContent) page.iterator().next();
			assertThrows(UnsupportedOperationException.class, () -> content.setName("renamed.xml"), "flags " + flags);
		}
	}
}
