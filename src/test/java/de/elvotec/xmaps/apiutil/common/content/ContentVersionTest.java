/*
 * Starts the program, adds a project and keeps its ContentController; the session is the thread's
 * requestor from start until stop for all tests. Each test inserts a released content with a given
 * archive depth and changes its locale data, either directly through the controller or through
 * ContentIolet.doUpdateContent2. It then pages through that content's versions with
 * CoaContentVersionController and reads each version's stored content back. The tests use
 * different paths in the shared project, so their version lists stay separate.
 */
package de.elvotec.xmaps.apiutil.common.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentVersionController;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.common.version.CoaVersion;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.content.ContentIolet;
import de.elvotec.xmaps.content.ContentUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The versions of a released content whose archive depth is the project's (-2), kept in the
 * project's archive database as XCONTENT stores the changes: the comment of UpdateContent2 is the
 * version's comment, and a version stored after a locale's data was removed and added again (while
 * a draft of the content exists) is read back with the data of all its locales; each version of a
 * content with an attribute whose locale's data was removed and added again reads back.
 */
class ContentVersionTest {

	/**
	 * The timestamp suffix gives each run its own project and archive.
	 */
	private static final String PROJECT = "junitvers" + System.currentTimeMillis();

	/**
	 * Used only by the first test and by read().
	 */
	private static final String PATH = "news/versioned.xml";

	private static RunningProgram program;

	private static WebletSession webletSession;

	private static IoletSession session;

	/**
	 * Controller of the project just added, shared by all tests.
	 */
	private static ContentController contents;

	/**
	 * The ContentIolet whose UpdateContent2 handler stores the changes in the first test.
	 */
	private final ContentIolet iolet = new ContentIolet();

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("version-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "versiontest", true);
		session = webletSession.getIoletSession();
		// addProject's result selects the controller for the new project.
		contents = ControllerFactory.getContentController(RunningProgram.addProject(PROJECT, "versioned contents"));
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
	}

	@AfterAll
	static void stop() throws Exception {
		ThreadCenter.getThreadInfo().setRequestor(null);
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	/**
	 * Reads only the released state of PATH, never the draft.
	 */
	private static StandardContent read() {
		return contents.readContent(session, PATH, ContentStatus.FINALONLY);
	}

	/**
	 * Builds the UpdateContent2 request: project id, the changed content object and the comment
	 * that becomes the version's change-set comment.
	 */
	private IoletRequest update(StandardContent content, String comment) {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "UpdateContent2", null);
		request.setParameter("prjid", PROJECT);
		request.setParameter("content", content);
		request.setParameter("comment", comment);
		return request;
	}

	@Test
	void versionsKeepTheCommentAndTheDataOfTheirLocales() throws Exception {
		StandardContent content = contents.createContent(session, PATH, 0, "versioned");
		// -2 takes the archive depth from the project instead of giving a count on the content.
		content.setArchiveDepth(-2);
		// Final status makes this insert store the content as released.
		content.setFinalStatus(true);
		BAO.StandardContent().add(content, ContentUtilities.buildContentData("<a>first</a>", (short) 0, Locale.GERMAN));
		contents.insertContent(session, content, true, true);
		// A second insert of the same path without final status stores a draft, which exists
		// during both updates.
		StandardContent draft = contents.createContent(session, PATH, 0, "draft");
		BAO.StandardContent().add(draft, ContentUtilities.buildContentData("<a>draft</a>", (short) 0, Locale.GERMAN));
		contents.insertContent(session, draft, true, true);

		// read() returns the released content, so English data is added to it and not to the
		// draft.
		StandardContent english = read();
		BAO.StandardContent().add(english, ContentUtilities.buildContentData("<a>english</a>", (short) 0, Locale.ENGLISH));
		iolet.doUpdateContent2(session, update(english, "second version"));
		StandardContent again = read();
		// German data is removed and added again on a fresh read before the third version is
		// stored.
		BAO.StandardContent().deleteData(again, Locale.GERMAN);
		BAO.StandardContent().add(again, ContentUtilities.buildContentData("<a>again</a>", (short) 0, Locale.GERMAN));
		iolet.doUpdateContent2(session, update(again, "data again"));

		CoaSession coaSession = EventDeclarationHelper.createCoaSessionFromSession(session);
		CoaContentVersionController versions = CoaContentControllerFactoryInternal.getCoaContentVersionController();
		List<String> comments = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		// The page holds at most 10 versions; the method reference makes it iterable.
		for (CoaVersion version : (Iterable<CoaVersion>) versions.getFirstCoaVersionPage(coaSession, PROJECT, PATH, 10)::iterator) {
			comments.add(version.getChangeSet().getComment());
			ids.add(version.getChangeSet().getChangeSetId());
		}
		// the first version too: the project's archive depth holds before its archive database was opened
		assertEquals(3, comments.size());
		// The first version's comment is not checked; the update comments sit at positions 1 and 2
		// in the order they were stored.
		assertEquals(List.of("second version", "data again"), comments.subList(1, 3));

		// Reads back the third version by its change-set id.
		CoaContent last = versions.getCoaContent(coaSession, PROJECT, PATH, ids.get(2));
		// Cast to CoaContentImpl to reach the stored StandardContent.
		StandardContent stored = ((CoaContentImpl) last).getRealContent();
		// Only the end of the string is compared, so whatever precedes the element text is not
		// checked.
		assertTrue(ContentUtilities.getContentDataAsString(BAO.StandardContent().get(stored, Locale.GERMAN), stored.getType()).endsWith(">again</a>"));
		// The English data added for the second version is still in the third.
		assertTrue(ContentUtilities.getContentDataAsString(BAO.StandardContent().get(stored, Locale.ENGLISH), stored.getType()).endsWith(">english</a>"));
	}

	@Test
	void eachVersionReadsBackAfterALocalesDataWasAddedAgain() throws Exception {
		String path = "news/priced.xml";
		StandardContent content = contents.createContent(session, path, 0, "priced");
		// A depth of 5 keeps both versions this test stores.
		content.setArchiveDepth(5);
		content.setFinalStatus(true);
		BAO.StandardContent().add(content, ContentUtilities.buildContentData("<a>erste</a>", (short) 0, Locale.GERMAN));
		BAO.StandardContent().add(content, ContentUtilities.buildContentData("<a>first</a>", (short) 0, Locale.ENGLISH));
		// Price "10" for "de" must survive in every version.
		BAO.StandardContent().setAttributeValue(content, "price", "de", "10");
		contents.insertContent(session, content, true, true);
		// A fresh read of the released content, which then has its German data replaced.
		StandardContent again = contents.readContent(session, path, ContentStatus.FINALONLY);
		BAO.StandardContent().deleteData(again, Locale.GERMAN);
		BAO.StandardContent().add(again, ContentUtilities.buildContentData("<a>zweite</a>", (short) 0, Locale.GERMAN));
		// Stores the change through the controller directly, not through the iolet.
		contents.updateContent(session, again);

		CoaSession coaSession = EventDeclarationHelper.createCoaSessionFromSession(session);
		CoaContentVersionController versions = CoaContentControllerFactoryInternal.getCoaContentVersionController();
		List<String> texts = new ArrayList<>();
		for (CoaVersion version : (Iterable<CoaVersion>) versions.getFirstCoaVersionPage(coaSession, PROJECT, path, 10)::iterator) {
			StandardContent stored = ((CoaContentImpl) versions.getCoaContent(coaSession, PROJECT, path, version.getChangeSet().getChangeSetId())).getRealContent();
			// German text, English text and price are joined so that one regex checks all three
			// per version.
			texts.add(ContentUtilities.getContentDataAsString(BAO.StandardContent().get(stored, Locale.GERMAN), stored.getType())
					+ ContentUtilities.getContentDataAsString(BAO.StandardContent().get(stored, Locale.ENGLISH), stored.getType())
					+ BAO.StandardContent().getAttributeValue(stored, "price", "de", null));
		}
		// Two versions: the insert and the update.
		assertEquals(2, texts.size());
		// (?s) lets the dots span newlines; the first version has the original German text, the
		// second the new one, and both keep the English text and the price.
		assertTrue(texts.get(0).matches("(?s).*>erste</a>.*>first</a>10"), texts.get(0));
		assertTrue(texts.get(1).matches("(?s).*>zweite</a>.*>first</a>10"), texts.get(1));
	}

	@Test
	void aContentWithAnArchiveDepthOfOneKeepsItsLastVersion() throws Exception {
		String path = "news/single.xml";
		StandardContent content = contents.createContent(session, path, 0, "single");
		// A depth of 1 leaves only one version, although the insert and the update each store one.
		content.setArchiveDepth(1);
		content.setFinalStatus(true);
		BAO.StandardContent().add(content, ContentUtilities.buildContentData("<a>one</a>", (short) 0, Locale.GERMAN));
		contents.insertContent(session, content, true, true);
		StandardContent again = contents.readContent(session, path, ContentStatus.FINALONLY);
		BAO.StandardContent().add(again, ContentUtilities.buildContentData("<a>two</a>", (short) 0, Locale.GERMAN));
		// The update stores a second version, which the archive depth of 1 limits to a single
		// listed version.
		contents.updateContent(session, again);

		CoaSession coaSession = EventDeclarationHelper.createCoaSessionFromSession(session);
		CoaContentVersionController versions = CoaContentControllerFactoryInternal.getCoaContentVersionController();
		List<String> ids = new ArrayList<>();
		for (CoaVersion version : (Iterable<CoaVersion>) versions.getFirstCoaVersionPage(coaSession, PROJECT, path, 10)::iterator) {
			ids.add(version.getChangeSet().getChangeSetId());
		}
		assertEquals(1, ids.size());
	}
}
