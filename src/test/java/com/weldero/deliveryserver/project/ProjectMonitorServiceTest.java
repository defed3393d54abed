package com.weldero.deliveryserver.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.discovery.SingletonEnum;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The project monitor of the running program (PROJECTMONITORSERVICE): opening a project database
 * (its cluster OPEN notification) registers the project's monitor MBean and marks the database
 * open; closing it (CLOSEDB) unregisters the MBean again.
 */
class ProjectMonitorServiceTest {

	private static final String PROJECT = "projectmonitortest";

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("projectmonitor-test");
	}

	@AfterAll
	static void stop() {
		// Clears the requestor the test left on this thread, so later work on it does not run as a
		// request of the project.
		ThreadCenter.getThreadInfo().setRequestor(null);
		program.stop();
	}

	private static void inRequest() {
		// Marks the current thread as an XMAPS request of the master servlet for the test project.
		ThreadCenter.getThreadInfo().setRequestor(new RequestorImpl(PROJECT, "MasterServlet", Requestor.RequestorType.XMAPS));
	}

	@Test
	void openedProjectDatabaseHasItsMonitorUntilItIsClosed() throws Exception {
		ProjectMonitorService service = (ProjectMonitorService) Startup.getDiscoverSingleton().get(SingletonEnum.PROJECTMONITORSERVICE);
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Has to match the name the monitor registers: its domain, type projectMonitor and the
		// project as name.
		ObjectName name = new ObjectName("com.weldero.deliveryserver.service:type=projectMonitor,name=" + PROJECT);
		// Precondition: the project database is not open before the test opens it.
		assertFalse(service.isProjectDbOpen(PROJECT));
		// opened within a request of the master servlet
		inRequest();

		DatabaseServiceImpl.getDatabase(DBIdent.getProject(PROJECT), false);

		assertTrue(service.isProjectDbOpen(PROJECT));
		assertTrue(server.isRegistered(name));
		// The attribute is read through JMX; a freshly opened project reports 0.
		assertEquals(0, server.getAttribute(name, "FinalPageCount"));

		// (the MBean's read took the thread as a JMX thread)
		inRequest();
		// CLOSE_CLUSTER closes the project database, which has to unregister the MBean.
		DatabaseServiceImpl.closeDatabase(DBIdent.getProject(PROJECT), DatabaseServiceImpl.CLOSE_CLUSTER);

		assertFalse(service.isProjectDbOpen(PROJECT));
		assertFalse(server.isRegistered(name));
	}
}
