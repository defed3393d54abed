/*
 * Starts the program and one IDEA iolet session for all tests and creates a uniquely named project
 * with the group "news" and its subgroup "news/sports", which is flagged to not apply inherited
 * events. Two tests call ContentGroupIolet.doSelectContentGroup directly on a new iolet instance;
 * the third sends the same request through the session and then asks EventDeclarationHelper for
 * the group's declarations. The project is removed after all tests and the program is stopped even
 * when that removal fails.
 */
package de.elvotec.xmaps.content.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.gui.controller.ControllerFactory;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.model.ContentGroupEventDeclarationData;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.message.Message;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The content groups of a project of the started program as EventDeclarationHelper selects them
 * through the iolet XCONTENTGRP (request "SelectContentGroup", the group path as value, "prjid");
 * through the program the iolet is refused without its licence module, and the helper then finds
 * no declarations.
 */
class ContentGroupIoletTest {

	/**
	 * Static and unique per run, so every test reads the same project and a second run does not
	 * meet a leftover one.
	 */
	private static final String PROJECT = "junitcntgrp" + System.currentTimeMillis();

	private static RunningProgram program;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("cntgrp-test");
		// Created directly as an IDEA iolet session under the name "junit", not taken from the
		// weblet session pool.
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		RunningProgram.addProject(PROJECT, "content group project");

		// The parent group "news" is made first; "news/sports" is created below it afterwards.
		ControllerFactory.getContentDirectoryController().forceContentGroup(PROJECT, "news");
		ContentGroup sports = BAO.ContentGroup().newContentGroupHierarchy("news/sports");
		// The flag is set on the object before it is created, so the stored group carries it.
		sports.setNotApplyInheritedEvents(true);
		ControllerFactory.getContentDirectoryController().createContentGroup(PROJECT, sports);
	}

	@AfterAll
	static void stop() throws Exception {
		// The program is stopped in finally, so a failing project removal still shuts it down.
		try {
			RunningProgram.removeProject(PROJECT);
		} finally {
			program.stop();
		}
	}

	/** the request of EventDeclarationHelper */
	private static IoletRequestImpl select(String path, String project) {
		// The value of the request is the group path; the project goes in the parameter "prjid".
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENTGRP, "SelectContentGroup", path);
		request.setParameter("prjid", project);
		return request;
	}

	@Test
	void groupIsSelectedByPathWithItsParent() throws Exception {
		// Called on the iolet itself, not through the session, and the answer's value is cast to a
		// content group.
		ContentGroup group = (ContentGroup) new ContentGroupIolet().doSelectContentGroup(session, select("news/sports", PROJECT)).getValue();
		assertEquals("news/sports", group.getPath());
		assertTrue(group.getNotApplyInheritedEvents());
		// the helper walks up to the parent by its path
		assertEquals("news", group.getParent().getPath());
		// The parent is selected separately: only the subgroup had the flag set, so the parent
		// reports false.
		ContentGroup parent = (ContentGroup) new ContentGroupIolet().doSelectContentGroup(session, select("news", PROJECT)).getValue();
		assertFalse(parent.getNotApplyInheritedEvents());
	}

	@Test
	void unknownGroupIsAnsweredWithAMessage() throws Exception {
		// An unknown path is answered with a Message as the value, not with an exception.
		assertInstanceOf(Message.class, new ContentGroupIolet().doSelectContentGroup(session, select("news/nosuchgroup", PROJECT)).getValue());
	}

	@Test
	void helperFindsNoDeclarationsAsTheLicenceRefusesTheIolet() throws Exception {
		// The same request sent through the session is refused with a RemoteExecutionException.
		assertThrows(RemoteExecutionException.class, () -> session.executeIoletRequest(select("news/sports", PROJECT)));
		// the refused request is logged: no declarations and not the group's "no inherited events"
		ContentGroupEventDeclarationData data = EventDeclarationHelper.getEventDeclarationsFromContentgroup(session, PROJECT, "news/sports");
		// Since the helper's request is refused, the data it returns holds no declarations and
		// reports false for applying inherited events, unlike the group's stored flag.
		assertTrue(data.getDeclarations().isEmpty());
		assertFalse(data.getApplyInheritedEventsStatus());
	}
}
