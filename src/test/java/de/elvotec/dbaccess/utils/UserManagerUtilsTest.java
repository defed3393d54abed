/*
 * Starts the program once for the class, inserts a user, then locks the stored user and updates
 * its attributes from an unsaved copy inside the same transaction. The test checks that the lock
 * is still held after the update. Cleanup deletes the user in its own transaction and stops the
 * program.
 */
package de.elvotec.dbaccess.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.urn.api.URN;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The attributes of a stored user are updated from a changed copy in the started program's user
 * database.
 */
class UserManagerUtilsTest {
	private static final String LOGIN = "junitattrupdate";
	/**
	 * Shared by all tests; set in start and stopped in stop.
	 */
	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("usermanagerutils-test");
	}

	@AfterAll
	static void stop() {
		// The finally block stops the program even when deleting the test user fails.
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			ManagerService.getUserManager().deleteUser(DBIdent.RDEUSER, tha, LOGIN);
			tha.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	@Test
	void theCallersLockOnTheUserIsKept() {
		User user = BAO.User().newUser(LOGIN);
		// The insert commits in its own transaction before the lock is taken, so the second
		// transaction works on a stored user.
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			ManagerService.getUserManager().insertUser(DBIdent.RDEUSER, tha, user);
			tha.commitOnCleanup();
		}
		// A fresh, never-inserted user object with the same login carries the changed attribute
		// into updateAttributes.
		User changed = BAO.User().newUser(LOGIN);
		BAO.User().setAttrValue(changed, "profile.color", "red");
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			// The lock is taken through the same transaction that updateAttributes receives.
			URN urn = TransactionHandlerUtils.lock(tha, user);
			assertTrue(UserManagerUtils.updateAttributes(DBIdent.RDEUSER, tha, null, changed));
			// The block has no commit. It only checks that the lock is still held while the
			// transaction is open.
			assertTrue(Startup.getDiscoverSingleton().get(DSLockService.class).isLocked(urn));
		}
	}
}
