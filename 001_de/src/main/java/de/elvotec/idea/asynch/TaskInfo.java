package de.elvotec.idea.asynch;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.app.process.Schedulable;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.db.admin.SystemBackupProcess;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.report.ReportDataAggregationProcess;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * encapsules information about one planned task, used in the list of tasks and when editing one task
 * 
 * additionally handles the callParameter stuff for some specific tasks
 *
 */
@RevisionInfo(revision = "$Revision: 68948 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TaskInfo implements Serializable {
	private static final long serialVersionUID = 7227483431001850361L;
	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
	
	private String alias;
	private String description;
	private String type;
	private String project;
	private boolean active;
	private String codedID;
	private String defaultQueueName;
	/**
	 * Never null: the field starts as an empty array and the setter maps null to an empty array.
	 */
	private String[][] callParameterParams = new String[0][]; // List of Paramname/Paramvalue pairs
	private String  extraAliasInfo;
	private ValueChoiceProvider provider;
	
	/**
	 * instances are only created by getTaskInfoList
	 */
	private TaskInfo() {
	}
	
	/**
	 * Same as the two-argument form without progress reporting.
	 */
	public static List<TaskInfo> getTaskInfoList (WebletSession session) {
		return getTaskInfoList(session, null);
	}
	
	/** 
	 * A list of TaskInfo is created that can be listed in the 'Planned tasks' dialog. However,
	 * in case of PE:, RE:, various UI jobs need a parameter and therefore its entries need to
	 * be split into multiple ones. Therefore a TaskInfo object is created by reading the
	 * Schedulable instance.
	 * 
	 * @param session
	 * @param processInfo the progress is reported to, may be null
	 * @return
	 */
	public static List<TaskInfo> getTaskInfoList(WebletSession session, ProcessInfo processInfo) {
		final List<TaskInfo> list = new ArrayList<TaskInfo>();
		// Each job info string is split below into task type, project and task ID by Scheduler.
		List<String> jobInfos = PlannedTaskUtils.getAvailableJobInfos(session, processInfo);
		final CisResourceBundle rsrc = session.getResourceBundle();
		
		if (processInfo != null) {
			// we get the whole list of job infos, which requires a task instance, so let's show this
			processInfo.setProgressHeader("TaskInfo");
		}
		
		for (String jobInfo : jobInfos) {
			String taskType = Scheduler.getTaskType(jobInfo);
			String projectID = Scheduler.getProjectID(jobInfo);
			String taskID = Scheduler.getTaskID(jobInfo);
			if (processInfo != null) {
				processInfo.setProgressDetail(rsrc.get("lblProject") + ": " + projectID);
			}
			
			// Job infos for which no task can be created are skipped and get no entry.
			Schedulable task = SchedulableFactory.createTask(jobInfo, taskID);
			if (task == null) {
				continue;
			}
			TaskInfo taskInfo = new TaskInfo();
			ValueChoiceProvider provider = task.getValueChoiceProvider();
			taskInfo.setValueChoiceProvider(provider);
			taskInfo.setActive(task.isTaskActive());
			taskInfo.setAlias(task.getTaskAlias());
			taskInfo.setCodedID(jobInfo);
			taskInfo.setDefaultQueueName(task.getTaskQueue());
			taskInfo.setDescription(task.getTaskDescription());
			taskInfo.setProject(projectID);
			taskInfo.setType(taskType);
			
			// The repository export branch sets its description and alias here. It is not part of
			// the else-if chain below, which sets the other task types.
			if ("RE:".startsWith(taskType)) {
				taskInfo.setDescription(rsrc.get("PlannedTaskRepository"));
				taskInfo.setAlias(taskInfo.getAlias() + " export");
			}
			
			if ("PE:".startsWith(taskType)) {
				taskInfo.setAlias(taskInfo.getAlias() + " export");
			} else if ("RB:".startsWith(taskType)) {
				// These casts rely on the factory creating a SystemBackupProcess for these types;
				// otherwise a ClassCastException ends the whole list build.
				final SystemBackupProcess backupProcess = (SystemBackupProcess)task;
				taskInfo.setCallParameterParams(backupProcess.getJobSelectAdditionalParameters());
				taskInfo.setDescription(rsrc.get("PlannedTaskRepository"));
				taskInfo.setAlias(taskInfo.getAlias() + " backup");
			} else if ("UB:".startsWith(taskType)) {
				final SystemBackupProcess backupProcess = (SystemBackupProcess)task;
				taskInfo.setCallParameterParams(backupProcess.getJobSelectAdditionalParameters());
				taskInfo.setDescription(rsrc.get("PlannedTaskUserRepository"));
				taskInfo.setAlias(taskInfo.getAlias() + " backup");
			} else if ("DA:".startsWith(taskType)) {
				taskInfo.setDescription(rsrc.get("lblReportingConnector"));
				taskInfo.setCallParameterParams(((ReportDataAggregationProcess)task).getJobSelectAdditionalParameters());
				taskInfo.setAlias(taskInfo.getAlias());
			} else if ("IC:".startsWith(taskType)) {
				final IoletCallProcess icp = (IoletCallProcess)task;
				taskInfo.setDescription(rsrc.get("lblIoletCallProcess"));
				taskInfo.setCallParameterParams(icp.getJobSelectAdditionalParameters());
			} else if ("SI:".startsWith(taskType)) {
				final SearchEngineIndexingProcess icp = (SearchEngineIndexingProcess)task;
				taskInfo.setDescription(rsrc.get("lblSearchEngineIndexingProcess"));
				taskInfo.setCallParameterParams(icp.getJobSelectAdditionalParameters());
			} else if ("PX:".startsWith(taskType)) {
				taskInfo.setDescription(rsrc.get("lblXmlContentProcessor"));
				taskInfo.setCallParameterParams(task.getJobSelectAdditionalParameters());
			} else if ("RW:".startsWith(taskType)) {
				taskInfo.setDescription(rsrc.get("lblRenewalProcessor"));
				taskInfo.setCallParameterParams(task.getJobSelectAdditionalParameters());
			} else if ("CU:".startsWith(taskType)) {
				taskInfo.setDescription(rsrc.get("lblCollabUserSyncProcessor"));
				taskInfo.setCallParameterParams(task.getJobSelectAdditionalParameters());
			} else if ("DR:".startsWith(taskType)) {
				taskInfo.setDescription(rsrc.get("lblReportingRangeProcess"));
				taskInfo.setCallParameterParams(task.getJobSelectAdditionalParameters());
			} else if ("DD:".startsWith(taskType)) {
				taskInfo.setDescription(rsrc.get("lblDeletionRangeProcess"));
				taskInfo.setCallParameterParams(task.getJobSelectAdditionalParameters());
			}
			
			// The base entry is added before the per-definition entries, so it always precedes
			// them in the list.
			list.add(taskInfo);
			
			if ("RE:".startsWith(taskType)) {
				Attribute rootAttr = null;
				try {
					// Export definitions are fetched from the server. A failure is only logged at
					// info level, which leaves just the base entry.
					IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IDATABASES, "GetExportDefinitions", null);
					final IoletResponse response = session.handleRequest(request);
					rootAttr = (Attribute)response.getValue();
				} catch (Exception ex) {
					logLogger.info("", ex);
				}
				
				if (rootAttr != null) {
					final Iterator<Attribute> exps = BAO.Attribute().getChildIterator(rootAttr);
					while (exps != null && exps.hasNext()){
						final Attribute definition = exps.next();
						// Each definition gets its own TaskInfo with the same coded ID as the base
						// entry. It differs only by extra alias info and an export.definition call
						// parameter. These entries get no ValueChoiceProvider, so the help ID
						// getters would throw NullPointerException on them.
						taskInfo = new TaskInfo();
						taskInfo.setActive(task.isTaskActive());
						taskInfo.setAlias(task.getTaskAlias() + " export");
						taskInfo.setCodedID(jobInfo);
						taskInfo.setDefaultQueueName(task.getTaskQueue());
						taskInfo.setDescription(rsrc.get("PlannedTaskRepository"));
						taskInfo.setProject(projectID);
						taskInfo.setType(taskType);
						taskInfo.setExtraAliasInfo(definition.getName());
						final String[][] params = new String[][] {{"call.parameters", "export.definition"}, {"export.definition", definition.getName()}};
						taskInfo.setCallParameterParams(params);
						// in addition to the default export, every export definition will get an entry of its own
						list.add(taskInfo);
					}
				}
			}

			if ("PE:".startsWith(taskType)) {
				Map exports = null;
				try {
					// Project exports are fetched per project ID; the result's keys are the
					// definition names.
					IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XEXPCNTDEF, "GetExportDefinitions", projectID);
	
					final IoletResponse response = session.handleRequest(request);
					exports = (Map)response.getValue();
				} catch (Exception ex) {
					logLogger.info("", ex);
				}
				if (exports != null) {
					final Iterator<String> exps = exports.keySet().iterator();
					while (exps != null && exps.hasNext()){
						final String expDefName = exps.next();
						// The "default" definition is skipped because the base entry already
						// stands for it.
						if ("default".equals(expDefName)) {
							continue;
						}

						taskInfo = new TaskInfo();
						taskInfo.setActive(task.isTaskActive());
						taskInfo.setAlias(task.getTaskAlias() + " export");
						taskInfo.setCodedID(jobInfo);
						taskInfo.setDefaultQueueName(task.getTaskQueue());
						taskInfo.setDescription(task.getTaskDescription());
						taskInfo.setProject(projectID);
						taskInfo.setType(taskType);
						taskInfo.setExtraAliasInfo(expDefName);
						String[][] param = new String[][] {{"call.parameters", "export.definition"}, {"export.definition", expDefName}};
						taskInfo.setCallParameterParams(param);
						// in addition to the default export, every export definition will get an entry of its own
						list.add(taskInfo);
					}
				}
			}

		}

		if (processInfo != null) {
			// The status is set only after all job infos have been processed.
			processInfo.setStatus("AsynchDone");
		}
		return list;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Accessors

	
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getDescription() {
		return description;
	}
	/**
	 * check and set value in case it is null because we don't like to see
	 * 'null' in the table of the weblet.
	 * TODO better to implement the cell renderer for all cells which can be null in the table.
	 * @param description
	 */
	public void setDescription(String description) {
		// Null is stored as "" so the table never shows "null"; getDescription therefore never
		// returns null.
		if (description == null) {
			this.description = "";
		} else {
			this.description = description;
		}
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getProject() {
		return project;
	}
	public void setProject(String project) {
		this.project = project;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public String getCodedID() {
		return codedID;
	}
	/**
	 * the codedID is the jobInfo the task was created from
	 * @param codedID
	 */
	public void setCodedID(String codedID) {
		this.codedID = codedID;
	}
	public String getDefaultQueueName() {
		return defaultQueueName;
	}
	/**
	 * check and set value in case it is null because we don't like to see
	 * 'null' in the table of the weblet.
	 * TODO better to implement the cell renderer for all cells which can be null in the table.
	 * @param defaultQueueName
	 */
	public void setDefaultQueueName(String defaultQueueName) {
		// Same null-to-empty rule as setDescription.
		if (defaultQueueName == null) {
			this.defaultQueueName = "";
		} else {
			this.defaultQueueName = defaultQueueName;
		}
	}
	public String[][] getCallParameterParams() {
		return callParameterParams;
	}
	/**
	 * The array is stored as given, not copied, so a caller that changes it later changes this
	 * entry.
	 */
	public void setCallParameterParams(String[][] callParameterParams) {
		if (callParameterParams == null) {
			this.callParameterParams = new String[0][];
		} else {
			this.callParameterParams = callParameterParams;
		}
	}

	public String getLocalizedParameterDescription(WebletSession session, String parameterName) {
		final CisResourceBundle rsrc = session.getResourceBundle();
		// The key is the task type followed by the parameter name and "-description"; a null type
		// adds "null" to the key.
		return rsrc.get(type + parameterName + "-description");
	}

	/**
	 * The extra alias info adds some information to the alias, e.g.
	 * in case of export we get for each export definition a new TaskInfo,
	 * with the export type plus extra info being the definion name.
	 * @return
	 */
	public String getExtraAliasInfo() {
		return this.extraAliasInfo;
	}
	/**
	 * @see #getExtraAliasInfo
	 * @param extraAliasInfo
	 */
	public void setExtraAliasInfo(String extraAliasInfo) {
		this.extraAliasInfo = extraAliasInfo;
	}

	public void setValueChoiceProvider(ValueChoiceProvider provider) {
		this.provider = provider;
	}
	
	public ValueChoiceProvider getValueChoiceProvider() {
		return this.provider;
	}
	
	/**
	 * gets the Help addon id (CustomizingID) for the parameter name
	 * @return
	 */
	public String getParameterNameHelpID() {
		// Throws NullPointerException when no provider was set, as for the extra export entries.
		return provider.getParameterNameHelpID();
	}
	/**
	 * gets the Help addon id (CustomizingID) for the parameter values
	 * @return
	 */
	public String getParameterValueHelpID() {
		return provider.getParameterValueHelpID();
	}
	
}
