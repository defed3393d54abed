/*
 * Checks, on a freshly added project, that moving a content group into one of its own subgroups
 * throws IllegalArgumentException and leaves the group's content readable. The project name ends
 * in the current time in milliseconds, so each run adds a new project. Teardown removes the
 * project before stopping the program.
 */
package de.elvotec.db.access.controller.project.content.group;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The content group controller of a project's database, as the API's content group controller calls it.
 */
class ContentGroupControllerImplTest {
	private static final String PROJECT = "junitgroups" + System.currentTimeMillis();

	private static RunningProgram program;

	private static IoletSession session;

	private static DBIdent dbIdent;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("contentgroup-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		dbIdent = RunningProgram.addProject(PROJECT, "content groups");
	}

	@AfterAll
	static void stop() throws Exception {
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	@Test
	void aGroupIsNotMovedIntoItsOwnSubtree() {
		ContentController contents = ControllerFactory.getContentController(dbIdent);
		// A final content in group news, so the group being moved is not empty.
		StandardContent today = contents.createContent(session, "news/today.xml", 1, "today");
		today.setFinalStatus(true);
		// Inserted as final so the FINALONLY read below can find it.
		contents.insertContent(session, today, true, true);

		ContentGroupController groups = ControllerFactory.getContentGroupController(dbIdent);
		// news/archive lies under news, so the target is inside the moved group's own subtree. The
		// first argument is passed as null.
		assertThrows(IllegalArgumentException.class, () -> groups.moveContentGroup(null, session, "news", "news/archive", null));
		// After the refused move the content is still found at its old path.
		assertNotNull(contents.readContent(session, "news/today.xml", ContentStatus.FINALONLY));
	}
}
