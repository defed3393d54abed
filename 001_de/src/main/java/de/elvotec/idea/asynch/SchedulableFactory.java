/*
 * Turns a scheduler selection string into a configured Schedulable job, or null when nothing can
 * be built. createTask takes the selection and task ID from the Schedule when one is given, and
 * picks a builder by the string's prefix. Builders that need stored definitions look them up
 * through a pooled Iolet session, and the rest share initProcess. With activate set, each job also
 * gets its own new session and a ProcessInfo under a timestamp key. setupProcess then copies
 * queue, credentials and logging choices from the Schedule and registers the job on it.
 */
package de.elvotec.idea.asynch;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.imex.ExportConnector;
import de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnector;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.Schedulable;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.db.admin.SystemBackupProcess;
import de.elvotec.idea.bb.db.admin.SystemExportProcess;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.user.imex.CSVImportConfig;
import de.elvotec.idea.bb.user.imex.CSVImportFileParser;
import de.elvotec.idea.bb.user.imex.CSVImportProcess;
import de.elvotec.idea.bb.user.imex.StandardExportProcess;
import de.elvotec.idea.bb.user.imex.StandardImportProcess;
import de.elvotec.idea.importcis.ContentImportProcess;
import de.elvotec.idea.importcis.ContentImportProcessFactory;
import de.elvotec.idea.nds.NdsImportProcess;
import de.elvotec.idea.report.DeleteDataRangeProcess;
import de.elvotec.idea.report.ReportDataAggregationProcess;
import de.elvotec.idea.report.ReportDataRangeProcess;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.xmaps.project.ProjectExportProcess;
import de.elvotec.xmaps.rendering.PrefetcRenewalCacheBuilderSchedulable;

@RevisionInfo(revision = "$Revision: 68948 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class SchedulableFactory {
	
	/**
	 * Every log call in this class is at trace level, and each logged failure ends with a null job
	 * rather than an exception.
	 */
	private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);
	
	/**
	 * Passes null selection and task ID, so a null schedule always yields null.
	 */
	public static Schedulable createTask(Schedule schedule, boolean activate) {
		return createTask(schedule, null, null, activate);
	}
	
	/**
	 * When a schedule is given, its task ID overrides both string arguments. If neither source
	 * supplies both values, no session is borrowed and null is returned. A prefix that matches no
	 * branch leaves job null, which setupProcess passes through unchanged.
	 */
	public static Schedulable createTask(Schedule schedule, String selectValue, String taskID, boolean activate) {
		
		if (schedule != null) {
			selectValue = schedule.getTaskID();
			taskID = Scheduler.getTaskID(selectValue);
		}
		
		if (selectValue != null && taskID != null) {
			
			Schedulable job = null;
			
			// Only the user export, user import, CSV import and content import builders use this
			// borrowed session, for their lookups. The other builders ignore it.
			MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
			IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
			
			try {
				// For example, a selection starting with "CI:" goes to createContentImportTask
				// together with the full string, which that builder needs in order to derive the
				// project ID.
				if (selectValue.startsWith("UE:")) {
					job = createUserExportTask(session, schedule, taskID, activate);
				} else if (selectValue.startsWith("UI:")) {
					job = createUserImportTask(session, schedule, taskID, activate);
				} else if (selectValue.startsWith("UC:")) {
					job = createCSVUserImportTask(session, schedule, taskID, activate);
				} else if (selectValue.startsWith("CI:")) {
					job = createContentImportTask(session, schedule, selectValue, taskID, activate);
				} else if (selectValue.startsWith("NI:")) {
					job = createNdsUserImport(schedule, selectValue, taskID, activate);
				} else if (selectValue.startsWith("PE:")) {
					job = createProjectExport(schedule, selectValue, taskID, activate);
				} else if (selectValue.startsWith("RE:")) {
					job = createRepositoryExport(schedule, selectValue, taskID, activate);
				} else if (selectValue.startsWith("RB:") || selectValue.startsWith("UB:")) {
					job = createRepositoryBackup(schedule, selectValue, taskID, activate);
				} else if (selectValue.startsWith("DA:")) {
					job = createReportDataAggregation(schedule, selectValue, taskID, activate);
				} else if (selectValue.startsWith("IC:")) {
					job = createIoletCallProcess(schedule, selectValue, taskID, activate);
				} else if (selectValue.startsWith("SI:")) {
					job = createSearchEngineIndexingProcess(schedule, selectValue, taskID, activate);
				} else if (selectValue.startsWith("PX:")) {
					job = createXmlContentProcessor(schedule, selectValue, taskID, activate);
				} else if (selectValue.startsWith("RW:")) {
					// This job type has no builder method of its own, so the shared initProcess is
					// called here directly.
					PrefetcRenewalCacheBuilderSchedulable process = new PrefetcRenewalCacheBuilderSchedulable();
					initProcess(schedule, process, selectValue, "Renewal Processor", taskID, activate);
					job = process;
				} else if (selectValue.startsWith("CU:")) {
					job = createCollabUserSyncProcessor(schedule, selectValue, taskID, activate);
				} else if (selectValue.startsWith("DR:")) {
					job = createReportDataRangeProcess(schedule, selectValue, taskID, activate);
				} else if (selectValue.startsWith("DD:")) {
					job = createDeleteDataRangeProcess(schedule, selectValue, taskID, activate);
				}
			} finally {
				// The borrowed session goes back to the pool even if a builder throws. Activated
				// jobs hold their own sessions from newIoletSession, so returning this one does
				// not take anything away from the job.
				sessionPoolHelper.returnIoletSession(session);
			}
			
			// Schedule-driven settings are applied only after the job exists and the lookup
			// session has been released.
			return setupProcess(schedule, job, activate);
		}
		
		return null;
	}
	
	/**
	 * Schedule-driven form that activates the job.
	 */
	public static Schedulable createTask(Schedule schedule) {
		return createTask(schedule, true);
	}
	
	/**
	 * Builds a job without a schedule and without activation, so no process session is created and
	 * setupProcess changes nothing.
	 */
	public static Schedulable createTask(String selectValue, String taskID) {
		return createTask(null, selectValue, taskID, false);
	}
	
	/**
	 * Loads the stored CSV import definition as an Attribute and builds a parser-backed
	 * CSVImportProcess from it. A null attribute or config returns null at once. Any exception
	 * leaves task null, which also yields null.
	 */
	private static Schedulable createCSVUserImportTask(IoletSession session, Schedule schedule, String taskID, boolean activate) {
		
		CSVImportConfig config = null;
		CSVImportProcess task = null;
		ProcessInfo processInfo = null;
		String processInfoKey = null;
		
		// This repeats the schedule override from createTask, so the method gives the same result
		// when it is called on its own.
		if (schedule != null) {
			String selectValue = schedule.getTaskID();
			taskID = Scheduler.getTaskID(selectValue);
		}
		
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ICSVSUPP, "GetCsvImportData", taskID);
		try {
			IoletResponse response = session.handleRequest(request);
			Attribute taskAttr = (Attribute) response.getValue();
			if (taskAttr == null) {
				return null;
			}
			
			// Catching Throwable here means even errors thrown while building the config end as a
			// null task instead of propagating.
			try {
				config = CSVImportConfig.createInstance(taskAttr);
				if (config == null) {
					return null;
				}
				CSVImportFileParser parser = new CSVImportFileParser();
				parser.setCsvImportConfig(config);
				CSVImportProcess process = new CSVImportProcess();
				process.setParser(parser);
				task = process;
			} catch (Throwable th) {
				logger.trace("Asynchronous Processing [SchedulerFactory::createCSVUserImportTask]", th);
			}
		} catch (Exception e) {
			logger.trace("Asynchronous Processing [SchedulerFactory::createCSVUserImportTask]", e);
		}
		
		// Activation gives the task a new session named after the current millisecond time. It
		// then forces a ProcessInfo under a second timestamp key and stores that key on the task
		// so the two stay linked.
		if (activate && task != null) {
			task.setTerminationPriority(Integer.MIN_VALUE);
			MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
			IoletSession processSession = sessionPoolHelper.newIoletSession(Long.toString(System.currentTimeMillis()));
			task.setIoletSession(processSession);
			processInfoKey = Long.toString(System.currentTimeMillis());
			processInfo = processSession.forceProcessKey(processInfoKey);
			if (processInfo != null) {
				processInfo.setCallerName(schedule.getName());
				processInfo.setProcessName(task.getTaskAlias());
			}
			task.setProcessInfo(processInfo);
			task.setProcessInfoKey(processInfoKey);
		}
		
		// These settings apply whether or not the task was activated. The millisecond suffix gives
		// runs started at different times different names.
		if (task != null) {
			task.setInteractive(false);
			task.setName("User CSV Import [" + System.currentTimeMillis() + "]");
			task.setProcessPriority(5);
			task.setTaskActive(true);
		}
		return task;
	}
	
	/**
	 * Makes two lookups in order: the import connector for the task ID, then the list of export
	 * directories. A message response or an exception from the connector lookup returns null
	 * before any process is made.
	 */
	private static Schedulable createUserImportTask(IoletSession session, Schedule schedule, String taskID, boolean activate) {
		
		StandardImportConnector sic = null;
		String targetDirectory = null;
		
		if (schedule != null) {
			String selectValue = schedule.getTaskID();
			taskID = Scheduler.getTaskID(selectValue);
		}
		
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERSTDIMCONN, "SelectStandardImportConnector", taskID);
		try {
			IoletResponse response = session.handleRequest(request);
			// A message response instead of a value is treated as "no such connector".
			if (IoletUtils.isMessage(response)) {
				return null;
			}
			sic = (StandardImportConnector) response.getValue();
		} catch (Exception e) {
			logger.trace("Querying User Import Tasks caused following", e);
			return null;
		}
		
		String fileNames[][] = null;
		IoletRequest iReq = new IoletRequestImpl(IoletCache.IoletAlias.IUSEREXCONN, "ListExportDirectories", null);
		try {
			IoletResponse iResp = session.handleRequest(iReq);
			if (!IoletUtils.isMessage(iResp)) {
				fileNames = (String[][]) iResp.getValue();
			} else {
				// A message response here is not an error: it becomes an empty table, so the
				// target directory falls back to the empty string.
				fileNames = new String[0][0];
			}
		} catch (Exception e) {
			logger.trace("Querying export directories caused following", e);
			return null;
		}
		
		// The first column of the first row is used, so a table such as {{"dirA","x"},{"dirB"}}
		// gives "dirA".
		if (fileNames.length > 0) {
			targetDirectory = fileNames[0][0];
		} else {
			targetDirectory = "";
		}
		
		// The connector's alias names the ProcessInfo when activated and also becomes the task
		// alias below.
		StandardImportProcess importProcess = new StandardImportProcess();
		if (activate) {
			importProcess.setTerminationPriority(Integer.MIN_VALUE);
			MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
			IoletSession processSession = sessionPoolHelper.newIoletSession(Long.toString(System.currentTimeMillis()));
			importProcess.setIoletSession(processSession);
			String processInfoKey = Long.toString(System.currentTimeMillis());
			ProcessInfo processInfo = processSession.forceProcessKey(processInfoKey);
			if (processInfo != null) {
				processInfo.setCallerName(schedule.getName());
				processInfo.setProcessName(sic.getAlias());
			}
			importProcess.setProcessInfo(processInfo);
			importProcess.setProcessInfoKey(processInfoKey);
		}
		importProcess.setInteractive(false);
		importProcess.setName("Standard User Import [" + System.currentTimeMillis() + "]");
		importProcess.setImportConnector(sic);
		importProcess.setProcessPriority(5);
		importProcess.setExportPath(targetDirectory);
		importProcess.setTaskActive(true);
		importProcess.setTaskAlias(sic.getAlias());
		importProcess.setTaskDescription(sic.getDescription());
		
		return importProcess;
	}
	
	/**
	 * Fetches the export connector for the task ID and wraps it in a StandardExportProcess. A
	 * message response or an exception yields null.
	 */
	private static Schedulable createUserExportTask(IoletSession session, Schedule schedule, String taskID, boolean activate) {
		
		ExportConnector ec = null;
		
		if (schedule != null) {
			String selectValue = schedule.getTaskID();
			taskID = Scheduler.getTaskID(selectValue);
		}
		
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSEREXCONN, "SelectExportConnector", taskID);
		try {
			IoletResponse response = session.handleRequest(request);
			if (IoletUtils.isMessage(response)) {
				return null;
			}
			ec = (ExportConnector) response.getValue();
		} catch (Exception e) {
			logger.trace("Querying User Export Tasks caused following", e);
			return null;
		}
		
		StandardExportProcess exportProcess = new StandardExportProcess();
		// In this builder the process priority is set only inside the activate branch, while the
		// user import builders set it in every case.
		if (activate) {
			MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
			IoletSession processSession = sessionPoolHelper.newIoletSession(Long.toString(System.currentTimeMillis()));
			exportProcess.setIoletSession(processSession);
			exportProcess.setTerminationPriority(Integer.MIN_VALUE);
			exportProcess.setProcessPriority(5);
			String processInfoKey = Long.toString(System.currentTimeMillis());
			ProcessInfo processInfo = processSession.forceProcessKey(processInfoKey);
			if (processInfo != null) {
				processInfo.setCallerName(schedule.getName());
				processInfo.setProcessName(ec.getAlias());
			}
			exportProcess.setProcessInfo(processInfo);
			exportProcess.setProcessInfoKey(processInfoKey);
		}
		exportProcess.setInteractive(false);
		exportProcess.setName("Standard User Export [" + System.currentTimeMillis() + "]");
		exportProcess.setExportConnector(ec);
		exportProcess.setTaskActive(true);
		exportProcess.setTaskAlias(ec.getAlias());
		exportProcess.setTaskDescription(ec.getDescription());
		
		return exportProcess;
	}
	
	/**
	 * The project ID is derived from the selection string after the schedule override and sent
	 * with the task ID, so the lookup is scoped to that project.
	 */
	private static Schedulable createContentImportTask(IoletSession session, Schedule schedule, String selectValue, String taskID, boolean activate) {
		
		if (schedule != null) {
			selectValue = schedule.getTaskID();
			taskID = Scheduler.getTaskID(selectValue);
		}
		String projectID = Scheduler.getProjectID(selectValue);
		
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IMPTASK, "SelectImportTaskById", taskID);
		request.setParameter("project", projectID);
		try {
			IoletResponse response = session.handleRequest(request);
			// A null value is logged as the text "null", so the trace line always shows what the
			// lookup returned.
			if (IoletUtils.isMessage(response) || response.getValue() == null) {
				Object value = response.getValue();
				if (value == null) {
					value = "null";
				} else {
					value = value.toString();
				}
				logger.trace("Following response from select import task by id ({}){}", taskID, value.toString());
				return null;
			}
			
			ImportTask task = (ImportTask) response.getValue();
			
			IoletSession processSession = null;
			ProcessInfo processInfo = null;
			String processInfoKey = null;
			// Without activation, the session, ProcessInfo and key all stay null and are passed to
			// the factory as null.
			if (activate) {
				MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
				processSession = sessionPoolHelper.newIoletSession(Long.toString(System.currentTimeMillis()));
				processInfoKey = Long.toString(System.currentTimeMillis());
				processInfo = processSession.forceProcessKey(processInfoKey);
				if (processInfo != null) {
					processInfo.setCallerName(schedule.getName());
				}
				if (processInfo != null) {
					processInfo.setProcessName(task.getTaskID());
				}
			}
			
			// The concrete process type is chosen by ContentImportProcessFactory from the stored
			// task.
			ContentImportProcess process = ContentImportProcessFactory.getProcessInstance(processSession, task, processInfo);
			
			process.setInteractive(false);
			
			// The queued-at time is recorded on the stored task each time a process is built,
			// whether or not it is activated.
			BAO.ImportTask().setProcessQueuedAt(task, System.currentTimeMillis());
			if (activate) {
				process.setProcessInfoKey(processInfoKey);
			}
			// Unlike the other builders, which always set true, this one copies the active flag
			// from the stored task.
			process.setTaskActive(BAO.ImportTask().isTaskActive(task));
			process.setTaskAlias(task.getTaskID());
			process.setTaskDescription(task.getDescription());
			
			return process;
		} catch (Exception e) {
			logger.trace("Attempting to create Import Process caused following exception", e);
		}
		
		return null;
		
	}
	
	/**
	 * The parameters are final, so the schedule override is applied to local copies instead.
	 */
	private static Schedulable createNdsUserImport(final Schedule schedule, final String selectValue, final String taskID, boolean activate) {
		
		String id = taskID;
		String val = selectValue;
		if (schedule != null) {
			val = schedule.getTaskID();
			id = Scheduler.getTaskID(val);
		}
		
		NdsImportProcess process = new NdsImportProcess();
		
		// For example, a task ID of "abc" reads the registry attribute named
		// "reddot.idea.user.nds-import.abc". If it is missing, null is returned before initProcess
		// runs, so no process session is opened.
		Attribute ndsImport = RegistryUtils.getAttribute("reddot.idea.user.nds-import." + id);
		if (ndsImport == null) {
			return null;
		}
		
		process.setConfig(ndsImport);
		
		initProcess(schedule, process, val, "NDS User Import", id, activate);
		
		// Replaces the alias that initProcess set from the project ID with the registry
		// attribute's name.
		process.setTaskAlias(ndsImport.getName());
		
		String desc = "";
		// The description stays empty unless the child attribute exists and has a non-null value.
		Attribute descAttr = BAO.Attribute().getChildByNameNoEx(ndsImport, "nds-import-description");
		if (descAttr != null && BAO.Attribute().get(descAttr) != null) {
			desc = BAO.Attribute().get(descAttr);
		}
		process.setTaskDescription(desc);
		
		return process;
	}
	
	/**
	 * The task ID from createTask, already overridden by any schedule, is used as the project
	 * alias.
	 */
	private static Schedulable createProjectExport(Schedule schedule, String selectValue, String taskID, boolean activate) {
		ProjectExportProcess process = new ProjectExportProcess();
		initProcess(schedule, process, selectValue, "Project Export", taskID, activate);
		process.setProjectAlias(taskID);
		return process;
	}
	
	/**
	 * The task ID is used as the database alias for the export.
	 */
	private static Schedulable createRepositoryExport(Schedule schedule, String selectValue, String taskID, boolean activate) {
		SystemExportProcess process = new SystemExportProcess();
		initProcess(schedule, process, selectValue, "Repository Export", taskID, activate);
		process.setDbAlias(taskID);
		return process;
	}
	
	/**
	 * Used for both the "RB:" and "UB:" prefixes. The task ID is set as the database alias.
	 */
	private static Schedulable createRepositoryBackup(Schedule schedule, String selectValue, String taskID, boolean activate) {
		SystemBackupProcess process = new SystemBackupProcess();
		initProcess(schedule, process, selectValue, "System Backup", taskID, activate);
		process.setDbAlias(taskID);
		return process;
	}
	
	/**
	 * The connector name is the project ID part of the selection string. The two data-range
	 * builders below follow the same pattern.
	 */
	private static Schedulable createReportDataAggregation(Schedule schedule, String selectValue, String taskID, boolean activate) {
		ReportDataAggregationProcess process = new ReportDataAggregationProcess();
		initProcess(schedule, process, selectValue, "Report Data Aggregation", taskID, activate);
		process.setConnectorName(Scheduler.getProjectID(selectValue));
		return process;
	}
	
	private static Schedulable createIoletCallProcess(Schedule schedule, String selectValue, String taskID, boolean activate) {
		IoletCallProcess process = new IoletCallProcess();
		initProcess(schedule, process, selectValue, "IoletCallProcess", taskID, activate);
		return process;
	}
	
	private static Schedulable createSearchEngineIndexingProcess(Schedule schedule, String selectValue, String taskID, boolean activate) {
		SearchEngineIndexingProcess process = new SearchEngineIndexingProcess();
		initProcess(schedule, process, selectValue, "SearchEngineIndexingProcess", taskID, activate);
		return process;
	}
	
	private static Schedulable createXmlContentProcessor(Schedule schedule, String selectValue, String taskID, boolean activate) {
		XmlContentProcessor process = new XmlContentProcessor();
		initProcess(schedule, process, selectValue, "XML Content Processor", taskID, activate);
		return process;
	}
	
	private static Schedulable createCollabUserSyncProcessor(Schedule schedule, String selectValue, String taskID, boolean activate) {
		CollabUserSyncProcessor process = new CollabUserSyncProcessor();
		initProcess(schedule, process, selectValue, "Collab User Sync Processor", taskID, activate);
		return process;
	}
	
	private static Schedulable createReportDataRangeProcess(Schedule schedule, String selectValue, String taskID, boolean activate) {
		ReportDataRangeProcess process = new ReportDataRangeProcess();
		initProcess(schedule, process, selectValue, "Report Data Range", taskID, activate);
		process.setConnectorName(Scheduler.getProjectID(selectValue));
		return process;
	}
	
	private static Schedulable createDeleteDataRangeProcess(Schedule schedule, String selectValue, String taskID, boolean activate) {
		DeleteDataRangeProcess process = new DeleteDataRangeProcess();
		initProcess(schedule, process, selectValue, "Delete Data Range", taskID, activate);
		process.setConnectorName(Scheduler.getProjectID(selectValue));
		return process;
	}
	
	/**
	 * Shared setup for AuthenticatedSchedulable jobs. It applies the schedule override and builds
	 * a name such as "Project Export: abc [<millis>]". The alias comes from the project ID of the
	 * selection, and the description is left empty.
	 */
	private static void initProcess(Schedule schedule, final AuthenticatedSchedulable process, String selectValue, String processBaseName, String taskID, boolean activate) {
		if (schedule != null) {
			selectValue = schedule.getTaskID();
			taskID = Scheduler.getTaskID(selectValue);
		}
		
		process.setInProcess(false);
		process.setName(processBaseName + ": " + taskID + " [" + System.currentTimeMillis() + "]");
		process.setTaskActive(true);
		process.setTaskAlias(Scheduler.getProjectID(selectValue));
		process.setTaskDescription("");
		
		// Activation gives the process its own session and a ProcessInfo named after the generated
		// name. Builders that need extra settings apply them after this call returns.
		if (activate) {
			MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
			IoletSession processSession = sessionPoolHelper.newIoletSession(Long.toString(System.currentTimeMillis()));
			process.setIoletSession(processSession);
			String processInfoKey = Long.toString(System.currentTimeMillis());
			ProcessInfo processInfo = processSession.forceProcessKey(processInfoKey);
			if (processInfo != null) {
				processInfo.setCallerName(schedule.getName());
				processInfo.setProcessName(process.getName());
			}
			process.setProcessInfo(processInfo);
			process.setProcessInfoKey(processInfoKey);
		}
	}
	
	/**
	 * Does nothing unless the job is being activated, a schedule exists and a job was built.
	 * Otherwise the job is returned unchanged, which may be null.
	 */
	private static Schedulable setupProcess(Schedule schedule, Schedulable job, boolean activate) {
		if (activate && schedule != null && job != null) {
			String scheduledQueue = schedule.getScheduledQueue();
			// An empty queue on the schedule falls back to the job's own queue. For example, "" on
			// the schedule keeps job.getTaskQueue().
			String taskQueue = BasicStringTool.isEmptyString(scheduledQueue) ? job.getTaskQueue() : scheduledQueue;
			job.setScheduledQueue(taskQueue);
			job.setLogin(schedule.getUser());
			job.setPassword(schedule.getPassword());
			job.setInteractive(false);
			// The job is registered on the schedule here, after its queue and credentials are set.
			schedule.setScheduledTask(job);
			// Only these two log settings change anything: the first puts txNolog=true and
			// "important" puts rde.log.important.only=false on the job's session. Any other
			// setting leaves the session untouched.
			if (Schedule.WRITE_LOG_NEVER.equals(schedule.getWriteLogfile())) {
				job.getIoletSession().putValue("txNolog", Boolean.TRUE);
			} else if ("important".equals(schedule.getWriteLogfile())) {
				job.getIoletSession().putValue("rde.log.important.only", Boolean.FALSE);
			}
		}
		return job;
	}
}
