/*
 * Deletes the anonymous user from the user database of the running program. It then hands the
 * server info a cluster notification about the login "anonymous", and checks that the server info
 * holds an anonymous user and that the database has one stored again.
 */
package de.elvotec.idea.bb.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.UserAction;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The anonymous user of the started program (SERVERINFO): read from the user database when the
 * start or a cluster change of the login "anonymous" asks for it; a user database without one gets
 * it stored.
 */
class AnonymousUserTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("anonymous-user-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void userDatabaseWithoutAnonymousUserGetsOne() {
		UserManager users = ManagerService.getUserManager();
		// Deleting first makes the database lack the user, which the next assertion confirms.
		users.deleteUser(DBIdent.RDEUSER, null, "anonymous");
		assertNull(users.selectUserByLogin(DBIdent.RDEUSER, null, "anonymous"));

		// The notification carries one UPDATE action for the login "anonymous"; it is handled
		// directly, without cluster traffic.
		ActionNotification notification = new ActionNotification(ClusterCommunicationConstants.CHANNELGROUP_NOTIFICATION);
		notification.add(new UserAction("anonymous", UserAction.UserActionStatus.UPDATE));
		ServerInfoImpl.getInstance().handleNotification(notification);

		// Handling the notification is what makes the server info read the anonymous user again.
		User anonymous = ServerInfoImpl.getInstance().getAnonymousUser();
		assertEquals("anonymous", anonymous.getLogin());
		assertTrue(BAO.User().isAnonymous(anonymous));
		// The user is back in the database, so the missing one was stored rather than only kept in
		// memory.
		User stored = users.selectUserByLogin(DBIdent.RDEUSER, null, "anonymous");
		assertNotNull(stored);
		assertTrue(BAO.User().isAnonymous(stored));
	}
}
