/*
 * Drives the user group iolet against a started program by calling its do-methods through
 * reflection, with requests built the way its callers build them. The tests insert, look up,
 * update and remove groups, import exported group trees, and check refusals. stop removes the
 * groups the tests leave behind, children before parents. Most answers arrive as the response
 * value, which is either the requested object or a Message, so the tests cast the value or check
 * its type. Only the last test sends its request through the session, where the program refuses
 * it.
 */
package de.elvotec.idea.bb.user.usergroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.bb.user.imex.ImExMetaData;
import de.elvotec.idea.bb.user.imex.ImportResult;
import de.elvotec.idea.bb.user.imex.UserGroupImExHelper;
import de.elvotec.idea.message.Message;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user group iolet IUSRGRP, called with the requests its callers build (API user controller,
 * CSV user import, standard user import and export, group tree); without its licence module the
 * program refuses the iolet.
 */
class UserGroupIoletTest {
	/**
	 * Shared by all tests and started once; every do-method call receives this session.
	 */
	private static RunningProgram program;
	private static IoletSession session;

	/**
	 * A new directory for each test; exportedGroup writes its export files here.
	 */
	@TempDir
	File exportDir;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("usergroupiolet-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	}

	@AfterAll
	static void stop() throws Exception {
		// Children are listed before their parents. Each path is removed only if it still resolves
		// to a group, because for a missing group the lookup answers with a Message.
		for (String path : new String[] { "ioletgrp.sub", "ioletgrp", "ioletimp.kid", "ioletimp" }) {
			Object group = call("SelectUserGroupByPath", path);
			if (group instanceof UserGroup) {
				call("RemoveUserGroup", ((UserGroup) group).getGuidString());
			}
		}
		program.stop();
	}

	/** calls the iolet's method "do" + method as the server broker does */
	private static IoletResponse respond(IoletRequest request) throws Exception {
		// The method name is "do" plus the request's method, so SelectUserGroupByPath gives
		// doSelectUserGroupByPath. A name with no public method taking (IoletSession,
		// IoletRequest) makes getMethod throw NoSuchMethodException.
		Method method = UserGroupIolet.class.getMethod("do" + request.getMethod(), IoletSession.class, IoletRequest.class);
		// A new iolet is created for each call. An exception thrown inside the do-method arrives
		// wrapped in InvocationTargetException.
		return (IoletResponse) method.invoke(new UserGroupIolet(), session, request);
	}

	private static Object call(String method, Serializable value) throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, method, value);
		// Every request sent through call carries perm=no; insert and importGroup build their
		// requests without it.
		request.setParameter("perm", "no");
		return respond(request).getValue();
	}

	/** as the CSV import inserts a group below its parent */
	private static Object insert(String name, String parentGuid) throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "InsertUserGroup", BAO.UserGroup().newUserGroup(name, ""));
		if (parentGuid != null) {
			// Without a parent guid the group is inserted at top level, as "ioletgrp" is in the
			// first test.
			request.setParameter("txParentGroupGuid", parentGuid);
		}
		return respond(request).getValue();
	}

	private static UserGroup topLevelGroup(String name) throws Exception {
		@SuppressWarnings("unchecked")
		List<UserGroup> groups = (List<UserGroup>) call("SelectTopLevelUserGroups", Boolean.TRUE);
		for (UserGroup group : groups) {
			// While searching, each returned group is checked to have no parent. The method
			// returns null when no group's path equals the name.
			assertNull(group.getParent());
			if (name.equals(group.getPath())) {
				return group;
			}
		}
		return null;
	}

	@Test
	void groupsAreInsertedFoundUpdatedAndRemoved() throws Exception {
		assertTrue(((Message) insert("ioletgrp", null)).isSuccess());
		UserGroup top = (UserGroup) call("SelectUserGroupByPath", "ioletgrp");
		// A child's path is its parent's path, a dot and its name, so this insert creates
		// "ioletgrp.sub".
		assertTrue(((Message) insert("sub", top.getGuidString())).isSuccess());
		// a second group of the path is refused
		assertFalse(((Message) insert("sub", top.getGuidString())).isSuccess());

		// the tree of the top level groups, as the group tree and the CSV import read it
		Iterator<UserGroup> children = BAO.UserGroup().childGroupIterator(topLevelGroup("ioletgrp"));
		assertEquals("ioletgrp.sub", children.next().getPath());
		assertFalse(children.hasNext());
		// The sub group is not in the top level list, even when searched by its full path.
		assertNull(topLevelGroup("ioletgrp.sub"));
		@SuppressWarnings("unchecked")
		List<String> paths = (List<String>) call("SelectUserGroupPaths", null);
		assertTrue(paths.contains("ioletgrp") && paths.contains("ioletgrp.sub"), paths.toString());

		// as the API's user controller updates a group: null answers success
		UserGroup sub = (UserGroup) call("SelectUserGroupByPath", "ioletgrp.sub");
		sub.setDescription("changed");
		// UpdateUserGroup answers null on success instead of a Message.
		assertNull(call("UpdateUserGroup", sub));
		assertEquals("changed", ((UserGroup) call("SelectUserGroupByPath", "ioletgrp.sub")).getDescription());

		// Removal answers the code UGI0002I. After it, the lookup answers a Message and removing
		// the same guid again fails.
		assertEquals("UGI0002I", ((Message) call("RemoveUserGroup", sub.getGuidString())).getCode());
		assertInstanceOf(Message.class, call("SelectUserGroupByPath", "ioletgrp.sub"));
		assertFalse(((Message) call("RemoveUserGroup", sub.getGuidString())).isSuccess());
	}

	@Test
	void anUnknownParentOrGroupIsAnsweredWithAMessage() throws Exception {
		// An unknown parent guid refuses the insert, and the group is not created at top level
		// instead.
		assertFalse(((Message) insert("orphan", "no-such-guid")).isSuccess());
		assertInstanceOf(Message.class, call("SelectUserGroupByPath", "orphan"));
		// A group that was never stored cannot be updated, and the answer is a Message.
		assertInstanceOf(Message.class, call("UpdateUserGroup", BAO.UserGroup().newUserGroup("iolet-unknown", "")));
	}

	/** as the standard user import sends a top level group read from its export file */
	private static IoletResponse importGroup(UserGroup group, ImExMetaData metaData, Set<String> names) throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "ImportTopLevelUserGroup", group);
		request.setParameter("user.imex.meta.data", metaData);
		// The set travels as a request parameter, so it is cast to Serializable, which the HashSet
		// passed by the test is.
		request.setParameter("user.imex.redundantDbStructureNames", (Serializable) names);
		return respond(request);
	}

	/** a group tree written to its export file and read again, as the standard user import does */
	private UserGroup exportedGroup(String description) {
		// A tree of ioletimp with one child kid, so the import creates ioletimp and ioletimp.kid.
		UserGroup group = BAO.UserGroup().newUserGroup("ioletimp", description);
		BAO.UserGroup().addChildGroup(group, BAO.UserGroup().newUserGroup("kid", ""));
		UserGroupImExHelper helper = new UserGroupImExHelper(new ImExMetaData());
		helper.setExportDirectory(exportDir.getAbsolutePath());
		// Both helper calls return lists that must be empty here.
		assertEquals(List.of(), helper.toXml(group));
		UserGroup imported = BAO.UserGroup().newUserGroup();
		// The file is named by the group's guid plus ".xml". fromXml fills a new empty group from
		// it, so the returned tree is the one read back, not the one built above.
		assertEquals(List.of(), helper.fromXml(new File(exportDir, group.getGuidString() + ".xml"), imported));
		return imported;
	}

	@Test
	void importInsertsAGroupTreeUpdatesItAndRetriesAMissingParent() throws Exception {
		Set<String> names = new HashSet<>(List.of("idx"));
		ImExMetaData metaData = new ImExMetaData();
		IoletResponse response = importGroup(exportedGroup("first"), metaData, names);
		ImportResult result = response.getValue();
		assertTrue(result.isOk(), result.getMessage());
		// The response carries the names set back under the same parameter key, equal to the set
		// that was sent.
		assertEquals(names, response.getParameter("user.imex.redundantDbStructureNames"));
		assertInstanceOf(UserGroup.class, call("SelectUserGroupByPath", "ioletimp.kid"));

		// With this flag set, the second import leaves the existing group alone and the
		// description stays "first"; after the flag is cleared, the third import overwrites it
		// with "third".
		metaData.setToNotImportExistingUserGroups(true);
		assertTrue(((ImportResult) importGroup(exportedGroup("second"), metaData, names).getValue()).isOk());
		assertEquals("first", ((UserGroup) call("SelectUserGroupByPath", "ioletimp")).getDescription());
		metaData.setToNotImportExistingUserGroups(false);
		assertTrue(((ImportResult) importGroup(exportedGroup("third"), metaData, names).getValue()).isOk());
		assertEquals("third", ((UserGroup) call("SelectUserGroupByPath", "ioletimp")).getDescription());

		// a group below a group that is not imported yet is imported again later
		UserGroup later = BAO.UserGroup().newUserGroup("later", "");
		// The path names a parent ioletmissing that does not exist, so the import answers
		// RESULT_RETRY and stores nothing.
		later.setPath("ioletmissing.later");
		assertEquals(ImportResult.RESULT_RETRY, ((ImportResult) importGroup(later, metaData, names).getValue()).getResult());
		assertInstanceOf(Message.class, call("SelectUserGroupByPath", "ioletmissing.later"));
	}

	@Test
	void theProgramRefusesTheIoletWithoutItsLicenceModule() {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "SelectTopLevelUserGroups", Boolean.TRUE);
		// Unlike respond, executeIoletRequest goes through the program, which refuses IUSRGRP here
		// with a RemoteExecutionException.
		assertThrows(RemoteExecutionException.class, () -> session.executeIoletRequest(request));
	}
}
