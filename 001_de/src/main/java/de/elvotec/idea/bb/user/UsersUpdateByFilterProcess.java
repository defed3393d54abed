package de.elvotec.idea.bb.user;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Performs asynchronous users attributes update using search query .
 */

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UsersUpdateByFilterProcess extends AuthenticatedSchedulable {
    private static Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private static Logger dynament_processingLogger = LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);

    private UserQuery userQuery;
    private UsersUpdateAttributes updateProperty;
    private int opMode = -1;

    private int processPriority;
    private String logFilePath;
    private boolean reportWritten;

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Default constructor
     */
    public UsersUpdateByFilterProcess() {
    }

    /**
     * Init method (empty)
     */
    public void init() {

    }

    /**
     * @return filter query.
     */
    public UserQuery getUserQuery() {
        return userQuery;
    }

    /**
     * Sets filter query.
     * @param userQuery the filter query value.
     */
    public void setUserQuery(UserQuery userQuery) {
        this.userQuery = userQuery;
    }

    /**
     * @return user attribute properties object.
     */
    public UsersUpdateAttributes getUserProperty() {
        return updateProperty;
    }

    /**
     * Set user attribute properties value.
     * @param updateProperty user attribute properties object.
     */
    public void setUserProperty(UsersUpdateAttributes updateProperty) {
        this.updateProperty = updateProperty;
    }

    /**
     * Get the Queue name to which this IAsynchronousProcess will be added
     * @return String Queueuname
     */
    public String getTaskQueue() {
        return "Users Update By Filter";
    }

    /**
     * Writes the process report to a log file in the daily log directory.
     * @return the log file path or a status text
     */
    public String writeReport() {
        // The lock makes concurrent calls write the report once; a second caller waits and then
        // gets the stored path from the flag check below.
        synchronized (this) {
            try {
                // Once a report is written, later calls return the same path without rewriting the
                // file or adding another END marker.
                if (isReportWritten()) {
                    return logFilePath;
                }

                Boolean writeImportant =
                        (Boolean) getIoletSession().getAttribute("rde.log.important.only");
                // Only an explicit FALSE suppresses the file; a missing attribute or TRUE still
                // writes the report.
                if (writeImportant != null && writeImportant.equals(Boolean.FALSE)) {
                    return "No Log File written.";
                }

                // The session user's login becomes part of the file name, so a missing session
                // user lands in the catch below.
                String login = getIoletSession().getSessionUserData().getUser().getLogin();
                String alias = getTaskAlias();
                StringBuilder buff = new StringBuilder(alias);
                buff.append("-");
                // The name is alias, timestamp and login, e.g. "Users-2016-01-31
                // 10:05:00-admin.log"; the timestamp contains spaces and colons.
                Date now = Calendar.getInstance().getTime();
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                buff.append(sdf.format(now));
                buff.append("-");
                buff.append(login);
                buff.append(".log");
                File log = new File(FileNames.getDailyLogDir(), buff.toString());
                // The path is stored before writing, so it is returned even when no process info
                // exists or the write fails.
                logFilePath = log.getAbsolutePath();

                if (getProcessInfo() != null) {
                    // The END marker is appended to the in-memory report before it is read, so it
                    // becomes the last written entry.
                    getProcessInfo().addToReport("===== END =====\n");
                    List report = getProcessInfo().getReport();
                    Iterator it = report.iterator();
                    PrintWriter out = null;
                    try {
                        out = new PrintWriter(log, "UTF-8");
                        while (it.hasNext()) {
                            // Renewing the lease for each entry keeps a long report write from
                            // looking stalled to the scheduler.
                            setCurrentLease(System.currentTimeMillis());
                            Object m = it.next();
                            // Null report entries are skipped rather than written as the text
                            // "null".
                            if (m == null) {
                                continue;
                            }
                            out.write(m.toString());
                        }
                        out.flush();
                        out.close();
                        // The flag is set only after a full write, so an IOException leaves it
                        // false and a later call tries again.
                        setReportWritten(true);
                    } catch (IOException ioe) {
                        dynament_processingLogger.trace("Thrown trying to write import log:", ioe);
                    } finally {
                        // The writer may already be closed on the success path, so only a quiet
                        // close is used here.
                        IOUtils.closeQuietly(out);
                    }
                }
                return logFilePath;
            } catch (Exception e) {
                // Any other failure, such as missing session data, gives a status text instead of
                // a path.
                logLogger.info("", e);
                return "Failed to write log file";
            }
        }
    }


    /**
     * Accessmethod for the log report
     *
     * @return Returns true if report was already written, false otherwise.
     */
    private boolean isReportWritten() {
        return reportWritten;
    }

    /**
     * Accessmethod for the report written flag
     *
     * @param reportWritten The report written flag
     */
    private void setReportWritten(boolean reportWritten) {
        this.reportWritten = reportWritten;
    }

    /**
     * Returns the preferred lease interval.
     */
    public long getPreferredLeaseInterval() {
        // A negative interval is returned here as the preferred lease.
        return -1;
    }

    /**
     * @return current process priority
     */
    public int getProcessPriority() {
        return this.processPriority;
    }

    /**
     * Method for Setting Process Priority
     * @param processPriority The process priority
     */
    public void setProcessPriority(int processPriority) {
        this.processPriority = processPriority;
    }

    /**
     * Run the process.
     * @param mustRegisterThread If true use the ThreadCenter to register the thread.
     */
    public void runMe(boolean mustRegisterThread) {
        try {
            if (mustRegisterThread) {
                // When registering, the thread is bound to this session and unregistered in the
                // outer finally; otherwise only the requestor of an already registered thread is
                // set.
                ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getIoletSession());
            } else {
                ThreadCenter.getThreadInfo().setRequestor(getIoletSession());
            }

            ProcessInfo procInfo = getIoletSession().getFirstProcessInfo();
            if (procInfo != null) {
                // Settings are reported before the empty-update check, so even a skipped run
                // records its filter, if one is set.
                reportProcessSettings(procInfo);
            }
            try {
                // The early return happens only when process info exists; without it, the request
                // is still sent with whatever values are set.
                if (updateProperty == null || !updateProperty.isUpdateActive() || userQuery == null) {
                    if (procInfo != null) {
                        procInfo.addToReport("No properties to update.");
                        procInfo.setStatus("AsynchDone");
                        return;
                    }
                }
                // The query is the request target, and the attribute changes travel as a
                // parameter.
                IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUsersAttributes", userQuery);
                request.setParameter("user_update_attributes", updateProperty);
                request.setParameter("perm","no");
                try {
                    IoletResponse ioletResp = getIoletSession().handleRequest(request);
                    Object value = ioletResp.getValue();
                    if (value instanceof Message && procInfo != null) {
                        procInfo.addToReport("Update users=" + ((Message)value).getText());
                    }
                }catch(Exception ex) {
                    userLogger.warn("UserDynament UsersUpdateByFilter", ex);
                    if (procInfo != null) {
                        procInfo.addToReport("Update users=" + ex.toString());
                    }
                }

            } finally {
                if (procInfo != null) {
                    // Status and report are finalized on every path, including the early return
                    // and failures.
                    procInfo.setStatus("AsynchDone");
                    writeReport();
                }
            }
        } finally {
            // Only a thread registered here is unregistered, matching the branch at the start.
            if (mustRegisterThread) {
                ThreadCenter.getInstance().unregisterThread();
            }
        }

    }

    /**
     * Execute this unit of work
     */
    public void run() {
        // Scheduled runs always register their own thread.
        this.runMe(true);
    }

    /**
     * @return updated task termination priority
     */
    public int getTerminationPriority() {
        // The lowest int is returned as the termination priority.
        return Integer.MIN_VALUE;
    }

    /**
     * Setting the termination priority is not supported.
     * @param priority Terminationpriority
     */
    public void setTerminationPriority(int priority) {

    }

    /**
     * Compare two process objects by their priorities
     * @param o The process object to campare
     * @return Returns the priority difference, or -1 if o is no process
     */
    public int compareTo(Object o) {
        // An object that is not a process makes this compare as smaller.
        int compValue = -1;
        if (o instanceof UserUpdateByFilterProcess) {
            UserUpdateByFilterProcess process = (UserUpdateByFilterProcess) o;
            // Plain int subtraction can overflow for priorities of opposite sign and extreme size.
            compValue = processPriority - process.getProcessPriority();
        } else if (o instanceof IAsynchronousProcess) {
            IAsynchronousProcess process = (IAsynchronousProcess) o;
            // Compared without subtraction, which would overflow with MIN_VALUE as its own
            // termination priority.
            compValue = Integer.compare(process.getTerminationPriority(), getTerminationPriority());
        }
        return compValue;
    }

    /**
     * Returns the operation mode.
     * @return Operation mode
     */
    public int getOpMode() {
        return opMode;
    }

    /**
     * Accessmethod to set the users update operation mode.
     * @param opMode The operation mode
     */
    public void setOpMode(int opMode) {
        this.opMode = opMode;
    }

    /**
     * Method for Reporting the settings of a process
     */

    private void reportProcessSettings(ProcessInfo procInfo) {

        procInfo.addToReport("Process=" + getTaskAlias());
        procInfo.addToReport("Users Filter setting");
        procInfo.addToReport("-------------------");
        if (userQuery != null) {
            procInfo.addToReport(userQuery.createReport());
        }
        procInfo.addToReport("-------------------");
    }
}
