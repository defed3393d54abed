package de.elvotec.idea.asynch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.message.Message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The schedules of the planned tasks as the scheduler and the planned task dialog read and write
 * them through the iolet ISCHEDSUPP on the started program; without its licence module the server
 * broker refuses the iolet.
 */
class SchedulerSupportIoletTest {
	private static RunningProgram program;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("schedsupp-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	}

	@AfterAll
	static void stop() throws Exception {
		// An empty schedules tree is written, so the schedules of these tests are not left on the
		// server.
		call("SetSchedules", BAO.Attribute().newAttribute("schedules"));
		program.stop();
	}

	/** calls the iolet's method "do" + method as the server broker does */
	private static Object call(String method, Serializable value) throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ISCHEDSUPP, method, value);
		SchedulerSupportIolet iolet = new SchedulerSupportIolet();
		// Only two methods are dispatched; any name other than "GetSchedules" goes to
		// doSetSchedules.
		IoletResponse response = "GetSchedules".equals(method) ? iolet.doGetSchedules(session, request) : iolet.doSetSchedules(session, request);
		return response.getValue();
	}

	@Test
	void brokerRefusesTheIoletWithoutItsLicenceModule() {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ISCHEDSUPP, "GetSchedules", null);
		// Only this call goes through the broker; the other tests call the do-methods directly.
		assertThrows(RemoteExecutionException.class, () -> session.executeIoletRequest(request));
	}

	/** The first schedules of a server are stored although no schedules tree is there to replace. */
	@Test
	void dialogStoresTheFirstSchedules() throws Exception {
		try {
			// A DatabaseException here means no schedules tree existed, which is the state this
			// test needs.
			ManagerService.getUserManager().deleteAttributeTree(DBIdent.RDEMASTER, null, "reddot.schedules");
		} catch (DatabaseException e) {
			// none stored
		}
		Attribute schedules = BAO.Attribute().newAttribute("schedules");
		BAO.Attribute().setAttrValue(schedules, "weekly.Status", "waiting");

		// A Message value is the iolet's refusal; any other value means the schedules were stored.
		assertFalse(call("SetSchedules", schedules) instanceof Message);

		// Only the one schedule written above is listed, with no schedules of other tests.
		assertEquals(List.of("weekly"), SchedulerSupportUtils.getJobNames());
	}

	@Test
	void dialogStoresSchedulesAndTheSchedulerUpdatesTheirState() throws Exception {
		Attribute schedules = BAO.Attribute().newAttribute("schedules");
		BAO.Attribute().setAttrValue(schedules, "nightly.TaskID", "RE:[system] : rdeuser");
		BAO.Attribute().setAttrValue(schedules, "nightly.Status", "waiting");
		assertFalse(call("SetSchedules", schedules) instanceof Message);

		Attribute read = (Attribute) call("GetSchedules", null);
		assertEquals("RE:[system] : rdeuser", BAO.Attribute().getAttrValue(read, "nightly.TaskID"));

		// the scheduler sends the changed values by the path of the schedule it read
		Attribute nightly = BAO.Attribute().getAttributeByNameNoEx(read, "nightly");
		HashMap<String, String> changes = new HashMap<>();
		// The key is the stored path of the schedule plus the value name, so the scheduler can
		// change one value without sending the whole tree.
		changes.put(nightly.getPath() + ".Status", "done");
		// A map is accepted as well as an Attribute tree.
		assertFalse(call("SetSchedules", changes) instanceof Message);

		Attribute updated = (Attribute) call("GetSchedules", null);
		assertEquals("done", BAO.Attribute().getAttrValue(updated, "nightly.Status"));
		// Values missing from the map keep their stored state.
		assertEquals("RE:[system] : rdeuser", BAO.Attribute().getAttrValue(updated, "nightly.TaskID"));
	}
}
