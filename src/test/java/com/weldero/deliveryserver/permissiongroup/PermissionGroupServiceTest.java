/*
 * Starts the program once and stores two top-level user groups through the user group iolet, one
 * flagged as a permission group and one not. It then checks what the permission group service adds
 * to a user's groups. stop looks both groups up by path, removes each group it finds and then
 * stops the program.
 */
package com.weldero.deliveryserver.permissiongroup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.permissiongroup.api.PermissionGroupService;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.bb.user.usergroups.UserGroupIolet;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The permission group service of the started program: after the user group notification that the
 * user group iolet sends, it holds the groups flagged as permission groups, and the parameter handler
 * it wraps around a user's handler answers them among the user's "rde-groups".
 */
class PermissionGroupServiceTest {
	private static RunningProgram program;
	private static IoletSession session;
	private static PermissionGroupService service;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("permissiongroup-test");
		// This one session serves every iolet call, both setup and cleanup.
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		// The service is read before the groups are stored, so it exists when the insert
		// notification is sent.
		service = Startup.getDiscoverSingleton().get(PermissionGroupService.class);
		store("permgrp", true);
		store("plaingrp", false);
	}

	@AfterAll
	static void stop() throws Exception {
		for (String path : new String[] { "permgrp", "plaingrp" }) {
			Object group = call("SelectUserGroupByPath", path);
			// Removes only what the lookup returns as a UserGroup, so a group that was never
			// stored is skipped instead of raising ClassCastException.
			if (group instanceof UserGroup) {
				call("RemoveUserGroup", ((UserGroup) group).getGuidString());
			}
		}
		program.stop();
	}

	/**
	 * Calls the iolet method named "do" plus method on a new iolet with the shared session. For
	 * example, "InsertUserGroup" calls doInsertUserGroup(IoletSession, IoletRequest) and returns
	 * the response value. An exception thrown inside that method reaches the caller wrapped in
	 * InvocationTargetException.
	 */
	private static Object call(String method, Serializable value) throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, method, value);
		Method iolet = UserGroupIolet.class.getMethod("do" + method, IoletSession.class, IoletRequest.class);
		return ((IoletResponse) iolet.invoke(new UserGroupIolet(), session, request)).getValue();
	}

	/** stores a top level group through the user group iolet, which sends the user group notification */
	private static void store(String name, boolean permissionGroup) throws Exception {
		UserGroup group = BAO.UserGroup().newUserGroup(name, "");
		group.setPermissionGroup(permissionGroup);
		group.setConstraints(BAO.Constraints().newConstraints());
		// The insert answers a Message, and setup fails unless it reports success.
		assertTrue(((Message) call("InsertUserGroup", group)).isSuccess());
	}

	@Test
	void flaggedGroupsAreAddedToTheUsersGroups() {
		// The permission group comes before the user's own groups, and the unflagged group is not
		// added.
		String[] groups = service.addPermissionGroups(new ConstraintsEvaluationContextImpl(), new String[] { "own" });
		assertEquals(List.of("permgrp", "own"), List.of(groups));
		// With null own groups, only the permission group is returned.
		assertArrayEquals(new String[] { "permgrp" }, service.addPermissionGroups(new ConstraintsEvaluationContextImpl(), null));
	}

	@Test
	void theWrappedUserHandlerAnswersThePermissionGroupsAmongTheUsersGroups() {
		Map<String, String[]> values = new HashMap<>();
		values.put("rde-groups", new String[] { "own" });
		values.put("login", new String[] { "jdoe" });
		// The wrapped handler adds the permission group to "rde-groups" and passes other
		// parameters such as login through unchanged.
		ParameterHandler handler = service.wrap(new ConstraintsEvaluationContextImpl(), new MapParameterHandler(values));
		assertEquals(List.of("permgrp", "own"), List.of(handler.getParameterValues("rde-groups")));
		// The decrypted view must give the same list as the plain one.
		assertEquals(List.of("permgrp", "own"), List.of(handler.getParameterValuesDecrypted("rde-groups")));
		assertEquals("jdoe", handler.getParameter("login"));
	}
}
