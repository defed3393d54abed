/*
 * Starts a program and, before any task is built, registers the test thread with ThreadCenter
 * under a maintenance iolet session; it unregisters the thread before stopping. A parameterized
 * test passes select values of the form prefix:[project] : task to SchedulableFactory.createTask.
 * It checks the resulting class, the name prefix, that the task is active, and what the task works
 * on. Other tests check that an unknown prefix or a value without the separator gives null, and
 * that an NI task is built only while its registry entry exists.
 */
package de.elvotec.idea.asynch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.apiutil.app.process.Schedulable;
import de.elvotec.idea.bb.db.admin.SystemBackupProcess;
import de.elvotec.idea.bb.db.admin.SystemExportProcess;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.nds.NdsImportProcess;
import de.elvotec.idea.report.DeleteDataRangeProcess;
import de.elvotec.idea.report.ReportDataAggregationProcess;
import de.elvotec.idea.report.ReportDataRangeProcess;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Builds the planned tasks of the started program from the select values of the schedules
 * ("<prefix>[<project>] : <task>"), as the scheduler and the schedule dialog do through
 * {@link SchedulableFactory}.
 */
class SchedulableFactoryTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("schedulable-test");
		// the tasks are built on the scheduler's thread, which runs with its own session
		ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD,
				DSHelperProvider.get(MaintenanceSessionPoolHelper.class).newIoletSession("SchedulerSession-junit"));
	}

	@AfterAll
	static void stop() {
		// Unregisters before the program stops, reversing the order used in start.
		ThreadCenter.getInstance().unregisterThread();
		program.stop();
	}

	/**
	 * Each row holds the select value, the expected class, the name the task must start with, and
	 * a function that reads the task's target through its concrete type.
	 */
	static Stream<Arguments> tasks() {
		// RB and UB both give a SystemBackupProcess; the report processes expose their target
		// through getConnectorName, and the last four through
		// AuthenticatedSchedulable.getTaskAlias.
		return Stream.of(
				Arguments.of("RE:[system] : rdeuser", SystemExportProcess.class, "Repository Export: rdeuser",
						(Function<Schedulable, String>) t -> ((SystemExportProcess) t).getDbAlias()),
				Arguments.of("RB:[system] : rdeuser", SystemBackupProcess.class, "System Backup: rdeuser",
						(Function<Schedulable, String>) t -> ((SystemBackupProcess) t).getDbAlias()),
				Arguments.of("UB:[system] : rdeuser", SystemBackupProcess.class, "System Backup: rdeuser",
						(Function<Schedulable, String>) t -> ((SystemBackupProcess) t).getDbAlias()),
				Arguments.of("DA:[tracking] : daily", ReportDataAggregationProcess.class, "Report Data Aggregation: daily",
						(Function<Schedulable, String>) t -> ((ReportDataAggregationProcess) t).getConnectorName()),
				Arguments.of("DR:[tracking] : range", ReportDataRangeProcess.class, "Report Data Range: range",
						(Function<Schedulable, String>) t -> ((ReportDataRangeProcess) t).getConnectorName()),
				Arguments.of("DD:[tracking] : purge", DeleteDataRangeProcess.class, "Delete Data Range: purge",
						(Function<Schedulable, String>) t -> ((DeleteDataRangeProcess) t).getConnectorName()),
				Arguments.of("IC:[iolets] : call", IoletCallProcess.class, "IoletCallProcess: call",
						(Function<Schedulable, String>) t -> ((AuthenticatedSchedulable) t).getTaskAlias()),
				Arguments.of("SI:[search] : reindex", SearchEngineIndexingProcess.class, "SearchEngineIndexingProcess: reindex",
						(Function<Schedulable, String>) t -> ((AuthenticatedSchedulable) t).getTaskAlias()),
				Arguments.of("PX:[content] : apply", XmlContentProcessor.class, "XML Content Processor: apply",
						(Function<Schedulable, String>) t -> ((AuthenticatedSchedulable) t).getTaskAlias()),
				Arguments.of("CU:[collab] : sync", CollabUserSyncProcessor.class, "Collab User Sync Processor: sync",
						(Function<Schedulable, String>) t -> ((AuthenticatedSchedulable) t).getTaskAlias()));
	}

	/** the process class, its name (without the time stamp) and what it works on, by select value prefix */
	@ParameterizedTest(name = "{0}")
	@MethodSource("tasks")
	void selectValuePrefixPicksTheProcess(String selectValue, Class<?> processClass, String name, Function<Schedulable, String> target) {
		// The second argument comes from the same select value through Scheduler.getTaskID.
		Schedulable task = SchedulableFactory.createTask(selectValue, Scheduler.getTaskID(selectValue));

		assertEquals(processClass, task.getClass());
		// The name goes on past a " [" after the expected prefix, so only the beginning up to that
		// point is compared.
		assertTrue(task.getName().startsWith(name + " ["), task.getName());
		assertTrue(task.isTaskActive());
		// Export and backup tasks must work on the task part of the select value; every other
		// prefix expects the part returned by Scheduler.getProjectID.
		String expected = selectValue.startsWith("RE:") || selectValue.startsWith("RB:") || selectValue.startsWith("UB:")
				? Scheduler.getTaskID(selectValue) : Scheduler.getProjectID(selectValue);
		assertEquals(expected, target.apply(task));
	}

	@Test
	void unknownPrefixGivesNoTask() {
		// XX is not a known prefix; a value with a known prefix but no " : " separator and a null
		// task id also gives null.
		assertNull(SchedulableFactory.createTask("XX:[p] : t", "t"));
		assertNull(SchedulableFactory.createTask("RE:no separator", null));
	}

	@Test
	void ldapImportTaskIsBuiltFromItsRegistryConfiguration() throws Exception {
		// While the registry has no nds-import.junitldap entry, the NI prefix gives no task.
		assertNull(SchedulableFactory.createTask("NI:[nds] : junitldap", "junitldap"));

		RegistryService registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			// Only the description is written; the test expects it back as the task description,
			// with junitldap as the alias.
			block.getParameterHandler("reddot.idea.user.nds-import.junitldap").setParameter("nds-import-description", "nightly LDAP import");
			block.commitOnCleanup();
		}
		try {
			Schedulable task = SchedulableFactory.createTask("NI:[nds] : junitldap", "junitldap");
			assertEquals(NdsImportProcess.class, task.getClass());
			assertEquals("junitldap", ((NdsImportProcess) task).getTaskAlias());
			assertEquals("nightly LDAP import", ((NdsImportProcess) task).getTaskDescription());
		} finally {
			// The entry is removed in finally so that a failed assertion does not leave it in the
			// registry.
			try (RegistryModificationBlock block = registry.beginModification()) {
				block.getParameterHandler().removeAttribute("reddot.idea.user.nds-import.junitldap");
				block.commitOnCleanup();
			}
		}
	}
}
