package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constant values used by planned task.
 * 
 */
@RevisionInfo(revision = "$Revision: 68948 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface PlannedTaskConstants {
  
  /**
   * Used as the first element of a job select parameter pair to mark the second element as a call
   * parameter key.
   */
  public static final String CALL_PARAMS_PARAM = "call.parameters";

  public static final String SELECTED_KEY = "selected.key";
  
  /** The KEY_DEF_VALUE parameter name */
  public static final String KEY_DEF_VALUE = "key.default.value";
  
  /** The CURRENT_TASKINFO parameter name */
  public static final String CURRENT_TASKINFO = "current.taskInfo";
  
  /** the SELECTED_VALUE value name */
  public static final String SELECTED_VALUE = "selected.value";
  
  /**
   * we always have an error state that is produced when we encounter authentication problems with
   * the server / user name / password / sid / change in password or pp ru ca tion of that.
   */
  public static final int STATUS_KEY_AUTH_FAILED = 0;
  
  /**
   * Timeplan waiting to be initiated.
   */
  public static final int STATUS_KEY_WAITING_FIRST_CALL = 1;
  
  /**
   * Planned task scheduling terminated (for some reason the whole time plan has been consumed).
   */
  public static final int STATUS_KEY_NO_FURTHER_CALL = 2;
  
  /**
   * Planned task scheduling still viable (there will be further planned tasks run).
   */
  public static final int STATUS_KEY_LAST_CALL_COMPLETE = 3;
  
  /**
   * last call of scheduled task ended with an error.
   */
  public static final int STATUS_KEY_LAST_CALL_HALTED = 4;
  
  /**
   * planned task is active in a scheduled task queue.
   */
  public static final int STATUS_KEY_ACTIVE_IN_QUEUE = 5;
  
  /**
   * plane task is waiting in a scheduled task queue to be picked up.
   */
  public static final int STATUS_KEY_PENDING_IN_QUEUE = 6;
  
  /**
   * planned task is paused in a scheduled task queue.
   */
  public static final int STATUS_KEY_PAUSED_IN_QUEUE = 7;
  
  /** The status key values. */
  public static final String[] STATUS_KEYS = { "AuthFailed", "WaitingFirstCall", "NoFurtherCall", "LastCallComplete",
      "LastCallHalted", "ActiveInQueue", "PendingInQueue", "PausedInQueue", };
  
  /** user export */
  public static final String USER_EXPORT = "USER_EXPORT";
  
  /** user import */
  public static final String USER_IMPORT = "USER_IMPORT";
  
  /** The CONTENT_IMPORT planned task category constant */
  public static final String CONTENT_IMPORT = "CI:";
  
  /** The STANDARD_USER_IMPORT planned task category constant */
  public static final String STANDARD_USER_IMPORT = "UI:";
  
  /** The STANDARD_USER_EXPORT planned task category constant */
  public static final String STANDARD_USER_EXPORT = "UE:";
  
  /** The CSV_USER_IMPORT planned task category constant */
  public static final String CSV_USER_IMPORT = "UC:";
  
  /** The NDS_USER_IMPORT planned task category constant */
  public static final String NDS_USER_IMPORT = "NI:";
  
  /** The PROJECT_EXPORT planned task category constant */
  public static final String PROJECT_EXPORT = "PE:";
  
  /**
   * <code>REPOSITORY_BACKUP</code>
   */
  public static final String REPOSITORY_BACKUP = "RB:";
  
  /**
   * <code>USER_BACKUP</code>
   */
  public static final String USER_BACKUP = "UB:";
  
  /**
   * <code>REPOSITORY_EXPORT</code> the category for repository export
   */
  public static final String REPOSITORY_EXPORT = "RE:";
  
  /**
   * <code>REPORT_DATA_AGGREGATION</code>
   */
  public static final String REPORT_DATA_AGGREGATION = "DA:";
  
  /**
   * <code>REPORT_DATA_RANGE</code>
   */
  public static final String REPORT_DATA_RANGE = "DR:";
  
  /**
   * <code>DELETE_DATA_RANGE</code>
   */
  public static final String DELETE_DATA_RANGE = "DD:";
  
  /**
   * <code>IOLET_CALL</code>
   */
  public static final String IOLET_CALL = "IC:";
  
  /**
   * <code>SEARCHENGINE_INDEXING</code> category for doing scheduled indexing of content by search
   * engine
   */
  public static final String SEARCHENGINE_INDEXING = "SI:";

  /**
   * <code>PROCESS_XML_CONTENT</code>
   */
  public static final String PROCESS_XML_CONTENT = "PX:";
  
  /**
   * <code>PROCESS_RENEWAL_CONTENT</code>
   */
  public static final String PROCESS_RENEWAL_CONTENT = "RW:";

  /**
   * <code>COLLAB_USER_SYNC</code>
   */
   public static final String COLLAB_USER_SYNC = "CU:";
  
  /**
   * <code>PROJECT_EXPORT_LABEL</code> used to display the user properly
   */
  public static final String PROJECT_EXPORT_LABEL = "PlannedTaskProjectExport";
  
  /** The PROJECT_BACKUP_LABEL label for backup planned tasks. */
  public static final String PROJECT_BACKUP_LABEL = "PlannedTaskProjectBackup";
  
  /**
   * <code>REPOSITORY_BACKUP_LABEL</code>
   */
  public static final String REPOSITORY_BACKUP_LABEL = "PlannedTaskRepositoryBackup";
  
  /**
   * <code>REPOSITORY_EXPORT_LABEL</code> the label for repository export, if any...
   */
  public static final String REPOSITORY_EXPORT_LABEL = "PlannedTaskRepositoryExport";
  
  /**
   * <code>REPORT_DATA_AGGREGATION_LABEL</code>
   */
  public static final String REPORT_DATA_AGGREGATION_LABEL = "lblReportDataAggregation";
  
  /** The REPOSITORY_DB_NAME database identification */
  public static final String REPOSITORY_DB_NAME = "PlannedTaskRepository";
  
  /**
   * <code>USER_DB_NAME</code> for dbname as known by the db server
   */
  public static final String USER_DB_NAME = "PlannedTaskUserRepository";
  
  /**
   * <code>REPORT_DATA_RANGE_LABEL</code>
   */
  public static final String REPORT_DATA_RANGE_LABEL = "lblReportDataRange";
  
  /**
   * The standard frequency names in display order.
   */
  public static final String[] FREQUENCY_LABELS = { "Once", "Minutes", "Daily", "Weekly" };
  
  /** Separator used for planned task value list presentation */
  public static final String VALUE_END_SEPARATOR = "] : ";
  /**
   * <code>FREQUENCY_ONCE</code> constant representing the setting &quot;once&quot;
   */
  public static final String FREQUENCY_ONCE = "0";
  /** The ONCE timing frequency code. */
  public static final int ONCE = 0;
  
  /**
   * <code>FREQUENCY_MINUTE</code> constant representing the setting &quot;every x Minutes&quot;
   */
  public static final String FREQUENCY_MINUTE = "1";
  /** The MINUTE. */
  public static final int MINUTE = 1;
  
  /**
   * <code>FREQUENCY_DAILY</code> constant representing the setting &quot;every x days&quot;
   */
  public static final String FREQUENCY_DAILY = "2";
  /** The DAILY. */
  public static final int DAILY = 2;
  
  /**
   * <code>FREQUENCY_WEEKLY</code> constant representing the setting &quot;every x weeks&quot;
   */
  public static final String FREQUENCY_WEEKLY = "3";
  /** The WEEKLY. */
  public static final int WEEKLY = 3;
  
  /**
   * <code>RESOURCE_PREFIX</code>
   */
  public static final String RESOURCE_PREFIX = "PlannedTask";
  
  /**
   * These strings are attribute keys in planned task storage, so changing a value changes which
   * stored attribute is read.
   */
  public static final String DESCRIPTION = "Description";
  public static final String TASK_ID = "TaskID";
  /**
   * The value stays exactly as written because it is a stored key.
   */
  public static final String TASK_OWNER = "TaskOwser";
  public static final String SERVER_ID = "ServerID";
  
  /** User can type in a name, name may be visible on CIS GUI */
  public static final String TASK_NAME = "TaskName";
  
  public static final String TASK_QUEUE = "TaskQueue";
  public static final String USER = "User";
  public static final String PWD = "Password";
  public static final String START_DATE = "StartDate";
  public static final String START_TIME = "StartTime";
  /** The START_AT - the attribute used in planned tasks storage. start timestamp. */
  public static final String START_AT = "StartAt";
  /** The END_AT - the attribute used in planned tasks storage. end timestamp. */
  public static final String END_AT = "EndAt";
  public static final String PROJECT = "Project";
  public static final String END_DATE = "EndDate";
  public static final String END_TIME = "EndTime";
  public static final String STATUS = "Status";
  
  /**
   * Attribute key for the hidden flag of a planned task attribute.
   */
  public static final String HIDDEN = "attr_hidden";
  
  /**
   * Interval keys for the minute, daily and weekly frequency codes, in that order.
   */
  public static final String EVERY_X_MINS = "EveryXMinutes";
  public static final String EVERY_X_DAYS = "EveryXDays";
  public static final String EVERY_X_WEEKS = "EveryXWeeks";
  
  /**
   * Inclusive bounds for the every-x-days interval, 1 to 7.
   */
  public static final int MAX_DAYS = 7;
  public static final int MIN_DAYS = 1;
  
  /**
   * Inclusive bounds for the every-x-weeks interval, 1 to 21.
   */
  public static final int MAX_WEEKS = 21;
  public static final int MIN_WEEKS = 1;
  
  /** Is this one of my active/inactive state */
  public static final String ACTIVE = "Active";
  
  /** Determines when we save a log file for this subsciption task ... */
  public static final String WRITE_LOGFILE = "WriteLogfile";
  
  /** The DEFAULT_TAB key */
  public static final String DEFAULT_TAB = "PlannedTaskTabKey";
  
  /** The PARAMS_TAB key */
  public static final String PARAMS_TAB = "#ParametersTab";
  
  /** The PARAM_DEFS key */
  public static final String PARAM_DEFS = "ParameterDefinitions";
  /**
   * The value of PARAM_DIALOGUE_DEFINITIONS matches the name of the PARAMS_DIALOGUE_DEF field
   * below and is named in a DIALOG_DEFINITION row. Renaming one without the other breaks that
   * link.
   */
  public static final String PARAM_DIALOGUE_DEFINITIONS = "PARAMS_DIALOGUE_DEF";
  public static final String PARAM_RANGE = "PARAMS_DIALOGUE_RANGE";
  public static final String PARAM_DATE_RANGE = "PARAMS_DIALOGUE_DATE_RANGE";
  public static final String PARAM_DELETION = "PARAMS_DIALOGUE_DELETION";
  
  /**
   * Extra parameter keys for the start, stop and deletion settings of the range dialogues.
   */
  public static final String EXTRA_PARAM_RANGE_START = "range_data_start";
  public static final String EXTRA_PARAM_RANGE_DATE_START = "range_data_date_start";
  public static final String EXTRA_PARAM_RANGE_STOP = "range_data_stop";
  public static final String EXTRA_PARAM_RANGE_DATE_STOP = "range_data_date_stop";
  public static final String EXTRA_PARAM_RANGE_DELETION = "range_data_deletion";
  
  /**
   * Keys of the columns in the parameter dialogues below.
   */
  public static final String PARAM_KEY = "ParamKey";
  public static final String PARAM_VALUE = "ParamValue";
  public static final String PARAM_VISUAL_RANGE = "ParamVisualRange";
  
  /** The TIME_SETTINGS key */
  public static final String TIME_SETTINGS = "PlannedTaskTimeTab";
  
  /** The TIME_PLAN_SUMMARY key */
  public static final String TIME_PLAN_SUMMARY = "TimePlanSummary";
  
  public static final String TASK_FREQUENCY = "taskFrequency";
  public static final String TASK_ONE_MANY = "taskOneMany";
  public static final String WEEKDAYS = "WeekDays";
  /**
   * Read-only status fields shown on the default tab.
   */
  public static final String LAST_RUN_TS = "LastRunTimestamp";
  public static final String NEXT_SCHEDULE = "NextSchedule";
  
  public static final String TS_LABEL = "Timestamp";
  public static final String STATUS_LABEL = "Status";
  public static final String STATUS_KEY = "StatusKey";
  /**
   * The value stays exactly as written because it is a stored key.
   */
  public static final String FURTHER_INFO = "FutherInfo";
  
  /** The ROOT time plan branch node */
  public static final String ROOT = "reddot.schedules";
  
  /** The TIME_PLAN key */
  public static final String TIME_PLAN = "TimePlan";
  
  /** The DIALOG_DEF key */
  public static final String DIALOG_DEF = "DIALOG_DEFINITION";
  
  /** The SUMMARY_SEPARATOR value */
  public static final String SUMMARY_SEPARATOR = "\n";
  
  /**
   * Resource key for the confirmation asked before keeping existing call parameters.
   */
  public static final String RETAIN_CP_CONFIRM = "PlannedTaskRetainCallParamsConfirm";
  
  /** The DIALOG_DEFINITION */
  public static final String[][] DIALOG_DEFINITION = {
      { "description", null, "cis-textbox", "display-ever", "", null, DEFAULT_TAB },
      { TASK_NAME, null, "cis-text", "display-readonly", null, null, DEFAULT_TAB },
      { TASK_NAME, "self::doExecChoosetask", "cis-param-button", "display-ever", "select", "ChooseTask",
          DEFAULT_TAB },
      { SERVER_ID, null, "cis-text", "display-ever", "", null, DEFAULT_TAB },
      { SERVER_ID, "self::doExecSelectserver", "cis-param-button", "display-ever", "select", "SelectServer",
          DEFAULT_TAB },
      { TASK_QUEUE, null, "cis-text", "display-ever", "", null, DEFAULT_TAB },
      { USER, null, "cis-text", "display-ever", null, null, DEFAULT_TAB },
      { PWD, null, "cis-password", "display-ever", null, null, DEFAULT_TAB },
      { PWD, "self::doExecVerifyuser", "cis-param-button", "display-ever", "verify_user", "TestUser", DEFAULT_TAB },
      { ACTIVE, null, "cis-checkbox", "display-ever", null, null, DEFAULT_TAB },
      { WRITE_LOGFILE, null, "cis-option", "display-ever", Schedule.WRITE_LOG_ALWAYS, "WriteAlways", DEFAULT_TAB },
      { WRITE_LOGFILE, null, "cis-option", "display-ever", "important", "WriteOnImportant", DEFAULT_TAB },
      { WRITE_LOGFILE, null, "cis-option", "display-ever", Schedule.WRITE_LOG_NEVER, "WriteNever", DEFAULT_TAB },
      { STATUS, null, "cis-text", "display-readonly", "", null, DEFAULT_TAB },
      { LAST_RUN_TS, null, "cis-text", "display-readonly", "", null, DEFAULT_TAB },
      { NEXT_SCHEDULE, null, "cis-text", "display-readonly", "", null, DEFAULT_TAB },
      { PARAM_DEFS, null, "cis-dyndialogue", "display-ever", null, PARAM_DIALOGUE_DEFINITIONS, PARAMS_TAB },
      { TASK_FREQUENCY, null, "cis-dyn-selectbox", "display-ever", Integer.toString(ONCE), null, TIME_SETTINGS },
      { TASK_FREQUENCY, "itimeplan::edit", "cis-param-button", "display-ever", "details", "TimePlanDetails",
          TIME_SETTINGS },
      { TIME_PLAN_SUMMARY, null, "cis-textbox", "display-nowrite", null, null, TIME_SETTINGS }, };
  
  /**
   * Rows have the same seven columns as DIALOG_DEFINITION: key, action, widget, display mode,
   * default, label, tab. A key listed twice is first its field, then the button that fills it.
   */
  public static final String[][] PARAMS_DIALOGUE_DEF = {
      { PARAM_KEY, null, "cis-text", "display-ever", "", null, PARAMS_TAB },
      { PARAM_KEY, "self::doExecSelectkey", "cis-param-button", "display-ever", "select", "Select", PARAMS_TAB },
      { PARAM_VALUE, null, "cis-text", "display-ever", "", null, PARAMS_TAB },
      { PARAM_VALUE, "self::doExecSelectvalue", "cis-param-button", "display-ever", "select", "Select", PARAMS_TAB },
      
  };
  
  /**
   * Key and value are stored but never shown. The user sees only a read-only summary of the range,
   * set through its button.
   */
  public static final String[][] PARAMS_DIALOGUE_RANGE = {
      { PARAM_KEY, null, "cis-text", "display-never", "", null, PARAMS_TAB },
      { PARAM_VALUE, null, "cis-text", "display-never", "", null, PARAMS_TAB },
      { PARAM_VISUAL_RANGE, null, "cis-text", "display-readonly", "", null, PARAMS_TAB },
      { PARAM_VISUAL_RANGE, "self::doExecSelectrange", "cis-param-button", "display-ever", "select", "Select",
          PARAMS_TAB } };
  
  /**
   * Same layout as the range dialogue, but its button opens date range selection.
   */
  public static final String[][] PARAMS_DIALOGUE_DATE_RANGE = {
      { PARAM_KEY, null, "cis-text", "display-never", "", null, PARAMS_TAB },
      { PARAM_VALUE, null, "cis-text", "display-never", "", null, PARAMS_TAB },
      { PARAM_VISUAL_RANGE, null, "cis-text", "display-readonly", "", null, PARAMS_TAB },
      { PARAM_VISUAL_RANGE, "self::doExecSelectDaterange", "cis-param-button", "display-ever", "select", "Select",
          PARAMS_TAB } };
  
  /**
   * A hidden key with a checkbox as its value; there is no selection button.
   */
  public static final String[][] PARAMS_DIALOGUE_DELETION = {
      { PARAM_KEY, null, "cis-text", "display-never", "", null, PARAMS_TAB },
      { PARAM_VALUE, null, "cis-checkbox", "display-ever", null, null, PARAMS_TAB } };
  
}
