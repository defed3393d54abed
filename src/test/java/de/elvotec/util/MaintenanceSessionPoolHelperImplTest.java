/*
 * Starts the program once, registers the test thread with a service requestor in ThreadCenter,
 * borrows an IDEA pool session from the MaintenanceSessionPoolHelper obtained through
 * DSHelperProvider, and returns it. The thread's requestor is checked while the session is out and
 * again after its return. The finally block unregisters the thread whether or not an assertion
 * failed, so no requestor stays bound to it.
 */
package de.elvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.roles.RolesConstants;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Maintenance sessions of the started program (the DSHelper MaintenanceSessionPoolHelper): a
 * thread that works for a requestor borrows an administrator session, works under it, and gets its
 * own requestor back when it returns the session.
 */
class MaintenanceSessionPoolHelperImplTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("maintenance-session-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void borrowedAdministratorSessionIsTheRequestorOfTheThreadUntilReturned() {
		MaintenanceSessionPoolHelper helper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
		Requestor requestor = new RequestorImpl("maintenancetest", "maintenancetest", Requestor.RequestorType.SERVICE);
		// Registration binds the requestor to the calling thread; it is the value the helper swaps
		// out on borrowing and back in on return.
		ThreadInfo thread = ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD, requestor);
		try {
			IoletSession session = helper.getIoletSession(WebletSessionPoolType.IDEA);

			assertEquals("SessionAdmin", session.getSessionUserData().getUser().getLogin());
			assertTrue(BAO.User().hasRole(session.getSessionUserData().getUser(), RolesConstants.KnownRole.ADMINISTRATOR));
			// While the session is borrowed, the session object itself is the thread's requestor.
			assertSame(session, thread.getRequestor());
			// The session carries "maintenancetest", the value the requestor was built with, as
			// its id.
			assertEquals("maintenancetest", session.getId());

			helper.returnIoletSession(session);
			// Returning the session restores the very requestor object registered before.
			assertSame(requestor, thread.getRequestor());
		} finally {
			ThreadCenter.getInstance().unregisterThread();
		}
	}
}
