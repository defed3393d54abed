/*
 * Holds one scheduled task's settings as strings read from a schedule Attribute tree, and writes
 * its runtime state back into that tree. fromUserAttribute copies the named children and the
 * ParameterDefinitions key/value pairs; toUserAttribute writes back only status, last run, next
 * run, status key and further info. Getters parse the stored strings into ints or Dates on each
 * call, and setters record changes in the changed field. For schedules whose server ID is "#ALL",
 * the last run time lives in a static handler shared by all instances and keyed by name.
 * fromUserAttribute must run before setScheduledTask, because the parameter map does not exist
 * until then.
 */
package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.app.process.Schedulable;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Equality and hash code depend on the name alone, so two instances read from the same schedule
 * attribute are interchangeable as map keys.
 */
@RevisionInfo(revision="$Revision: 62766 $", name="$Name: 16.0.0.687_201612052302 $")
public class Schedule {
    
    /**
     * Used only when getNextRun fails to parse the stored next-run string.
     */
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * The three write-log values are "true", "false" and "important"; getWriteLogfile returns the
     * raw attribute string, not one of these constants.
     */
    public static final String WRITE_LOG_ALWAYS = Boolean.TRUE.toString();

    public static final String WRITE_LOG_NEVER = Boolean.FALSE.toString();

    public static final String WRITE_LOG_IMPORTANT = "important";
    
    /**
     * Static, so every instance sees the same last-run times for "#ALL" schedules, looked up by
     * schedule name.
     */
    private static final AllServerScheduleStartTimeHandler START_TIME_HANDLER = new AllServerScheduleStartTimeHandler();
    
    
    String name;


    /**
     * Set to true by the setters whenever they record a change; nothing in this class clears it or
     * reads it back.
     */
    boolean changed = false;


    private String taskID;


    private String user;


    private Password password;


    /**
     * Kept as text; isActive uses Boolean.parseBoolean, so null or anything other than "true" in
     * any case reads as inactive.
     */
    private String active;
    
    private String writeLogfile;


    private String status;


    /**
     * Not used for "#ALL" schedules, whose last run time is kept in START_TIME_HANDLER instead.
     */
    private String lastRunTimestamp;


    /**
     * An empty string means no next run: setNextRun(null) stores "" and getNextRun returns null
     * for it.
     */
    private String nextRun;


    private String startDate;


    private String startAt;
    
    private String endAt;


    private String taskFrequency;


    private String everyXMins;
    
    private String endDate;


    private String everyXDays;


    private String weekdays;


    private String everyXWeeks;


    /**
     * Stays null until setExtraParameters runs; it is handed to the task in setScheduledTask.
     */
    private Map<String, String> extraParameters;


    /**
     * The raw value, which may be "#ALL"; getServerID hides that value.
     */
    private String serverID;


    private Schedulable taskReference;


    private String scheduledQueue;


    private String statusKey;


    private String furtherInfo;

    /**
     * Each value is trimmed by getAttributeValue, and a missing child gives null rather than an
     * empty string. The password is wrapped from its attribute as is, not read as text.
     */
    public void fromUserAttribute(final Attribute taskSchedule) {
        this.name = taskSchedule.getName();
        this.taskID = this.getAttributeValue(taskSchedule, "TaskID");
        this.scheduledQueue = this.getAttributeValue(taskSchedule, "TaskQueue");
        this.user = this.getAttributeValue(taskSchedule, "User");
        this.password = new Password(BAO.Attribute().getAttributeByNameNoEx(taskSchedule, "Password"));
        this.active = this.getAttributeValue(taskSchedule, "Active");
        this.writeLogfile = this.getAttributeValue(taskSchedule, "WriteLogfile");
        this.status = this.getAttributeValue(taskSchedule, "Status");
        this.lastRunTimestamp = this.getAttributeValue(taskSchedule, "LastRunTimestamp");
        this.nextRun = this.getAttributeValue(taskSchedule, "NextSchedule");
        this.startDate = this.getAttributeValue(taskSchedule, "StartDate");
        this.startAt = this.getAttributeValue(taskSchedule, "StartAt");
        this.endAt = this.getAttributeValue(taskSchedule, "EndAt");
        this.taskFrequency = this.getAttributeValue(taskSchedule, "taskFrequency");
        this.everyXMins = this.getAttributeValue(taskSchedule, "EveryXMinutes");
        this.endDate = this.getAttributeValue(taskSchedule, "EndDate");
        this.everyXDays = this.getAttributeValue(taskSchedule, "EveryXDays");
        this.weekdays = this.getAttributeValue(taskSchedule, "WeekDays");
        this.everyXWeeks = this.getAttributeValue(taskSchedule, "EveryXWeeks");
        this.statusKey = this.getAttributeValue(taskSchedule, "StatusKey");
        this.furtherInfo = this.getAttributeValue(taskSchedule, "FutherInfo");
        this.serverID = this.getAttributeValue(taskSchedule, "ServerID");
        setExtraParameters(taskSchedule);
    }

    /**
     * Rebuilds the map on every call, so entries from an earlier read are dropped. A pair is kept
     * only when both ParamKey and ParamValue are present and non-empty; values are not trimmed.
     * For children (ParamKey "mode", ParamValue "full") and (ParamKey "", ParamValue "x"), the map
     * holds only mode=full. A repeated key keeps the last value seen.
     */
    void setExtraParameters(final Attribute taskSchedule) {
        this.extraParameters = new HashMap<String, String>();
        final Attribute paramsAttr =
                BAO.Attribute().getAttributeByNameNoEx(taskSchedule, "ParameterDefinitions");
        if (paramsAttr == null) {
            return;
        }
        final Iterator<Attribute> children = BAO.Attribute().getChildIterator(paramsAttr);
        if ((children == null) || !children.hasNext()) {
            return;
        }
        while (children.hasNext()) {
            final Attribute item = children.next();
            final Attribute paramKey = BAO.Attribute().getAttributeByNameNoEx(item, "ParamKey");
            if ((paramKey != null) && (BAO.Attribute().get(paramKey) != null)
                    && (BAO.Attribute().get(paramKey).length() != 0)) {
                final Attribute paramValue =
                        BAO.Attribute().getAttributeByNameNoEx(item, "ParamValue");
                if ((paramValue != null) && (BAO.Attribute().get(paramValue) != null)
                        && (BAO.Attribute().get(paramValue).length() != 0)) {
                    this.extraParameters.put(BAO.Attribute().get(paramKey), BAO.Attribute().get(paramValue));
                }
            }
        }
    }

    void toUserAttribute(final Attribute taskSchedule) {
        boolean modified = false;
        // A null status is written as "", so a Status child always exists after this call; the
        // other fields are skipped when null.
        modified |= this.setAttributeValue(taskSchedule, "Status", this.status == null ? ""
                        : this.status);
        modified |=
                this.setAttributeValue(taskSchedule, "LastRunTimestamp", this.lastRunTimestamp);
        modified |= this.setAttributeValue(taskSchedule, "NextSchedule", this.nextRun);
        modified |= this.setAttributeValue(taskSchedule, "StatusKey", this.statusKey);
        modified |= this.setAttributeValue(taskSchedule, "FutherInfo", this.furtherInfo);
        // The changed child becomes "true" only when one of the five writes actually created or
        // altered a child.
        if (modified) {
            this.setAttributeValue(taskSchedule, "changed", Boolean.toString(modified));
        } else {
            // With nothing modified, an existing changed child whose value is not positive is set
            // to "false"; a missing changed child is not created here.
            final Attribute attr = BAO.Attribute().getAttributeByNameNoEx(taskSchedule, "changed");
            if ((attr != null) && !BasicStringTool.isPositive(attr.getValue())) {
                this.setAttributeValue(taskSchedule, "changed", "false");
            }
        }
    }

    String getAttributeValue(final Attribute taskSchedule, final String name) {
        return this.getAttributeValue(taskSchedule, name, false);
    }

    /**
     * With doDecryption set, the value comes from the child wrapped as a Password and decrypted
     * instead of being read as plain text; either way a non-null result is trimmed.
     */
    String getAttributeValue(final Attribute taskSchedule, final String name, final boolean doDecryption) {
        String result = null;
        final Attribute attr = BAO.Attribute().getAttributeByNameNoEx(taskSchedule, name);
        if (attr != null) {
            if (!doDecryption) {
                result = BAO.Attribute().get(attr);
            } else {
                final Password passwordObject = new Password(attr);
                result = passwordObject.getDecryptedPassword();
            }
            if (result != null) {
                result = result.trim();
            }
        }
        return result;
    }

    /**
     * A null value leaves the tree untouched and returns false. A missing child is created and
     * appended with the value. An existing child is rewritten only if its value differs. The
     * result reports whether the tree changed.
     */
    boolean setAttributeValue(final Attribute taskSchedule, final String name, final String value) {
        boolean result = false;
        if (value != null) {
            final Attribute attr = BAO.Attribute().getAttributeByNameNoEx(taskSchedule, name);
            if (attr == null) {
                final Attribute newAttribute = BAO.Attribute().newAttribute(name);
                newAttribute.setValue(value);
                BAO.Attribute().appendChild(taskSchedule, newAttribute);
                result = true;
            } else if (!value.equals(attr.getValue())) {
                attr.setValue(value);
                result = true;
            }
        }
        return result;
    }

    public String getTaskID() {
        return this.taskID;
    }

    public String getUser() {
        return this.user;
    }

    public Password getPassword() {
        return this.password;
    }

    public boolean isActive() {
        return Boolean.parseBoolean(this.active);
    }

    public void setActive(final boolean active) {
        this.active = Boolean.toString(active);
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * A call with the status already held leaves changed as it is; when the current status is
     * null, every call marks the schedule changed.
     */
    public void setStatus(final String status) {
        if ((this.status != null) && this.status.equals(status)) {
            return;
        }
        this.changed = true;
        this.status = status;
    }

    /**
     * For "#ALL" schedules the time comes from the shared handler by name. Otherwise an empty or
     * unparsable stored string gives null.
     */
    public Date getLastRunTimestamp() {
        Date result = null;
        // schedules running on all servers keep their last run time in the shared handler
        if ("#ALL".equals(serverID)) {
            result = START_TIME_HANDLER.getLastRunTimestamp(name);
        }
        else if (!BasicStringTool.isEmptyString(this.lastRunTimestamp)) {
            try {
                return SchedulerConstants.dateTimeFormat.parse(this.lastRunTimestamp);
            } catch (final ParseException pe) {
                pe.printStackTrace(Console.ignore);
            }
        }
        return result;
    }

    /**
     * Marks the schedule changed even when the date is unchanged. For "#ALL" schedules only the
     * shared handler is updated, so toUserAttribute writes no new LastRunTimestamp for them.
     */
    public void setLastRunTimestamp(final Date date) {
        this.changed = true;
        if ("#ALL".equals(serverID)) {
            START_TIME_HANDLER.setLastRunTimestamp(name, date);
        }
        else {
            this.lastRunTimestamp = SchedulerConstants.dateTimeFormat.format(date);
        }
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getStartAt() {
        return this.startAt;
    }

    /**
     * -1 is the fallback passed to BasicStringTool.toInt; the same pattern is used for the minute,
     * day and week intervals.
     */
    public int getTaskFrequency() {
        return BasicStringTool.toInt(this.taskFrequency, -1);
    }

    public int getEveryXMins() {
        return BasicStringTool.toInt(this.everyXMins, -1);
    }

    public int getEveryXDays() {
        return BasicStringTool.toInt(this.everyXDays, -1);
    }

    /**
     * Parses the whole string as one integer and maps both 0 and unparsable text to -1. For
     * example "5" gives 5, while "0" and "Mon" give -1.
     */
    public int getWeekdays() {
        int weekday = -1;
        if (this.weekdays != null) {
            try {
                weekday = Integer.valueOf(this.weekdays);
                if (weekday == 0) {
                    weekday = -1;
                }
            } catch (final NumberFormatException nfe) {
                nfe.printStackTrace(Console.ignore);
            }

        }
        return weekday;
    }

    public int getEveryXWeeks() {
        return BasicStringTool.toInt(this.everyXWeeks, -1);
    }

    /**
     * Parsed with the full date-time format, unlike StartAt, which uses the time-only format.
     */
    public Date getStartDateAndTime() {
        Date result = null;
        if (!BasicStringTool.isEmptyString(this.startDate)) {
            try {
                result = SchedulerConstants.dateTimeFormat.parse(this.startDate);
            } catch (final ParseException pe) {
                pe.printStackTrace(Console.ignore);
            }
        }
        return result;
    }

    public Date getEndDateAndTime() {
        Date result = null;
        if (!BasicStringTool.isEmptyString(this.endDate)) {
            try {
                result = SchedulerConstants.dateTimeFormat.parse(this.endDate);
            } catch (final ParseException pe) {
                pe.printStackTrace(Console.ignore);
            }
        }
        return result;
    }

    /**
     * Falls back to 00:00 when StartAt is empty or unparsable, so callers get a time whenever
     * parsing "00:00" succeeds.
     */
    public Date getStartAtTime() {
        Date result = null;
        if (!BasicStringTool.isEmptyString(this.startAt)) {
            try {
                result = SchedulerConstants.timeFormat.parse(this.startAt);
            } catch (final ParseException pe) {
                pe.printStackTrace(Console.ignore);
            }
        }
        if (result == null) {
            try {
                result = SchedulerConstants.timeFormat.parse("00:00");
            } catch (final ParseException pe) {
                pe.printStackTrace(Console.ignore);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        if (this.name != null) {
            return this.name.hashCode();
        }
        return 0;
    }

    /**
     * A null name equals only another null name, which matches hashCode returning 0 for both.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Schedule)) {
            return false;
        }
        final Schedule s = (Schedule) obj;
        if (s.name == null) {
            return this.name == null;
        }
        return s.name.equals(this.name);
    }

    public Schedulable getScheduledTask() {
        return this.taskReference;
    }

    /**
     * Passes the parameter map read by fromUserAttribute to the task before storing it; a null
     * task is stored without that call.
     */
    public void setScheduledTask(final Schedulable scheduledTask) {
        if (scheduledTask != null) {
            scheduledTask.setExtraParameters(this.extraParameters);
        }
        this.taskReference = scheduledTask;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Any failure, not only a ParseException, is logged at info level and yields null.
     */
    public Date getNextRun() {
        if (BasicStringTool.isEmptyString(this.nextRun)) {
            return null;
        }
        try {
            return SchedulerConstants.dateTimeFormat.parse(this.nextRun);
        }
        catch (final Exception pe) {
            logLogger.info("", pe);
            return null;
        }
    }

    /**
     * Formats the date first and compares strings, so a date that formats to the stored text does
     * not mark a change. A null date clears the value and always marks a change.
     */
    public void setNextRun(final Date nextRun) {
        if (nextRun == null) {
            this.nextRun = "";
            this.changed = true;
            return;
        }
        final String test = SchedulerConstants.dateTimeFormat.format(nextRun);
        if (test.equals(this.nextRun)) {
            return;
        }
        this.changed = true;
        this.nextRun = test;
    }

    public String getWriteLogfile() {
        return this.writeLogfile;
    }

    public String getScheduledQueue() {
        return this.scheduledQueue;
    }

    public void setScheduledQueue(final String scheduledQueue) {
        this.scheduledQueue = scheduledQueue;
    }

    /**
     * Delegates to Scheduler to pull the task name out of an encoded task ID; the project ID and
     * task type helpers below do the same.
     */
    public static String getTaskName(final String taskID) {
        return Scheduler.getTaskID(taskID);
    }

    public String getTaskName() {
        return getTaskName(getTaskID());
    }

    public static String getProjectID(final String taskID) {
        return Scheduler.getProjectID(taskID);
    }

    public String getProjectID() {
        return getProjectID(getTaskID());
    }

    public static String getTaskType(final String taskID) {
        return Scheduler.getTaskType(taskID);
    }

    /**
     * Looks up the resource key "PlannedTaskType" plus the type prefix, then adds parts by type.
     * "CI:" gives "<type> [<project>] - <name>", "DA:" gives the type label alone, and any other
     * type gives "<type> - <name>". An ID with no recognizable type gives "".
     */
    public static String getLocalizedTaskName(final String encodedName, final WebletSession session) {
        final CisResourceBundle defRsrc = session.getResourceBundle();
        String ret = null;
        final String taskType = getTaskType(encodedName);
        if (taskType == null) {
            return "";
        }
        final String localizedTaskType = defRsrc.get("PlannedTaskType" + taskType);
        if ("CI:".equals(taskType)) {
            ret = localizedTaskType + " [" + Schedule.getProjectID(encodedName) + "]" + " - "
                    + Schedule.getTaskName(encodedName);
        } else if ("DA:".equals(taskType)) {
            ret = localizedTaskType;
        } else {
            ret = localizedTaskType + " - " + Schedule.getTaskName(encodedName);
        }
        return ret;
    }

    public String getTaskType() {
        return getTaskType(getTaskID());
    }

    public String getStatusKey() {
        return this.statusKey;
    }

    /**
     * Always stores the new key, but only flags a change when the current key is null or differs.
     */
    public void setStatusKey(final String statusKey) {
        if ((this.statusKey == null) || !this.statusKey.equals(statusKey)) {
            this.changed = true;
        }
        this.statusKey = statusKey;
    }

    public String getFurtherInfo() {
        return this.furtherInfo;
    }

    /**
     * Marks the schedule changed on every call, even when the text is the same.
     */
    public void setFurtherInfo(final String furtherInfo) {
        this.changed = true;
        this.furtherInfo = furtherInfo;
    }

    /**
     * Returns "" for both null and "#ALL", so callers cannot tell an all-server schedule from one
     * with no server ID through this getter.
     */
    public String getServerID() {
        if(serverID == null || "#ALL".equals(serverID))
            return "";
        return this.serverID;
    }

    public String getEndAt() {
        return endAt;
    }

    public void setEndAt(final String endAt) {
        this.endAt = endAt;
    }

    /**
     * "--" is treated like an empty value and yields null, meaning no end time; unparsable text
     * also yields null.
     */
    public Date getEndAtTime() {
        Date result = null;
        if (!BasicStringTool.isEmptyString(this.endAt) && !"--".equals(this.endAt)) {
            try {
                result = SchedulerConstants.timeFormat.parse(this.endAt);
            } catch (final ParseException pe) {
                pe.printStackTrace(Console.ignore);
            }
        }
        return result;
    }
}
