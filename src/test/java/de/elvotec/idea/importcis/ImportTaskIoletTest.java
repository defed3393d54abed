/*
 * Starts the program, creates a project with a unique name, stores two import tasks in it and
 * calls ImportTaskIolet directly with requests built for the iolet alias IMPTASK. Task "nightly"
 * holds the definitions "news" and "images" in that order, and task "weekly" holds none.
 * selectById sends SelectImportTaskById with the task ID as value and the project, plus an
 * optional definition name, as parameters. The tests check the definitions returned, null for an
 * unknown task or project, and the listing by SelectImportTaskByMisc. stop removes the project
 * before stopping the program.
 */
package de.elvotec.idea.importcis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The content import tasks of a project of the started program as the planned content import
 * process, the content dynament and the planned task list select them through the iolet IMPTASK.
 */
class ImportTaskIoletTest {

	/**
	 * The millisecond suffix gives each run its own project name, so a project left by an earlier
	 * run does not clash.
	 */
	private static final String PROJECT = "junitimptask" + System.currentTimeMillis();

	private static RunningProgram program;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("imptask-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		// The returned ident addresses the project for the transaction handler and for the
		// inserts.
		DBIdent project = RunningProgram.addProject(PROJECT, "import task project");

		// The definitions are added to the task in memory before it is stored.
		ImportTask task = BAO.ImportTask().newImportTask("nightly");
		BAO.ImportTask().addToDefinitions(task, BAO.ContentImportDefinition().newContentImportDefinition("news"));
		BAO.ImportTask().addToDefinitions(task, BAO.ContentImportDefinition().newContentImportDefinition("images"));
		// Both inserts run in one transaction: beginIfFirst, two inserts, then commitOnCleanup; if
		// an insert throws, commitOnCleanup is skipped and cleanup in finally still runs.
		TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(project);
		try {
			tha.beginIfFirst();
			ManagerService.getImportTaskManager().insertImportTask(project, tha, task);
			ManagerService.getImportTaskManager().insertImportTask(project, tha, BAO.ImportTask().newImportTask("weekly"));
			tha.commitOnCleanup();
		} finally {
			TransactionHandlerUtils.cleanup(tha);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			// The finally part stops the program even if removing the project fails.
			RunningProgram.removeProject(PROJECT);
		} finally {
			program.stop();
		}
	}

	/** the request as SchedulableFactory and XmlContentDynaMent build it */
	private static Object selectById(String taskID, String project, String definition) throws Exception {
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IMPTASK, "SelectImportTaskById", taskID);
		request.setParameter("project", project);
		// Without a definition name the parameter is not set, and the task comes back with all its
		// definitions.
		if (definition != null) {
			request.setParameter("contentdef_name", definition);
		}
		// The value of the iolet response is the ImportTask or null.
		return new ImportTaskIolet().doSelectImportTaskById(session, request).getValue();
	}

	private static List<String> definitionIds(ImportTask task) {
		List<String> result = new ArrayList<>();
		// IDs are collected in iterator order, e.g. ["news", "images"] for nightly, which is the
		// order they were added in start.
		BAO.ImportTask().definitionsIterator(task).forEachRemaining(d -> result.add(d.getDefinitionID()));
		return result;
	}

	@Test
	void taskIsSelectedByIdWithItsDefinitions() throws Exception {
		ImportTask task = (ImportTask) selectById("nightly", PROJECT, null);
		assertEquals("nightly", task.getTaskID());
		assertEquals(List.of("news", "images"), definitionIds(task));
	}

	@Test
	void namedDefinitionIsTheOnlyOneOfTheSelectedTask() throws Exception {
		assertEquals(List.of("images"), definitionIds((ImportTask) selectById("nightly", PROJECT, "images")));
		// An unknown definition name still gives the task, with an empty definition list rather
		// than null.
		assertEquals(List.of(), definitionIds((ImportTask) selectById("nightly", PROJECT, "nosuchdef")));
	}

	@Test
	void unknownTaskOrProjectGivesNoTask() throws Exception {
		assertNull(selectById("nosuchtask", PROJECT, null));
		// Both an unknown task ID and an unknown project give null.
		assertNull(selectById("nightly", "junitnosuchproject", null));
	}

	@Test
	void tasksOfTheProjectAreListed() throws Exception {
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IMPTASK, "SelectImportTaskByMisc", null);
		request.setParameter("project", PROJECT);
		@SuppressWarnings("unchecked")
		List<ImportTask> tasks = (List<ImportTask>) new ImportTaskIolet().doSelectImportTaskByMisc(session, request).getValue();
		// The IDs are sorted before comparing, so the order the iolet lists tasks in does not
		// matter.
		assertEquals(List.of("nightly", "weekly"), tasks.stream().map(ImportTask::getTaskID).sorted().collect(Collectors.toList()));
	}
}
