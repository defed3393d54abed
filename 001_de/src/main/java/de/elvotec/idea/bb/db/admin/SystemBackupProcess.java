/*
 * Runs a backup of one database by sending a BackupProject request to the XPROJECT iolet through
 * the process's session, then writes the session's process report to a log file. run calls
 * runMe(true), which registers the thread with ThreadCenter, starts from hard-coded defaults and
 * lets extra call parameters override only the status and directory, sends the request, logs any
 * message reply, and unregisters in finally. dbAlias must be set before running, because it names
 * both the target database and the report file. getJobSelectAdditionalParameters and the nested
 * choice provider expose the two overridable parameters, with their defaults and localized
 * choices, to job configuration.
 */
package de.elvotec.idea.bb.db.admin;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.SynchronizedSimpleDateFormat;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.asynch.ValueChoiceProvider;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Schedulable that runs a system backup of a database.
 */
@RevisionInfo(
        name = "$Name: 16.0.0.687_201612052302 $",
        revision = "$Revision: 61735 $")
public class SystemBackupProcess extends AuthenticatedSchedulable {
    /**
     * Standard category Logger
     */
    private static Logger system_imexLogger = LoggerFactory
            .getLogger(LoggerConstants.SYSTEM_IMEX);

    /**
     * runMe reads only BACKUP_STATUS and BACKUP_DIR from the extra parameters, so mode, lock and
     * archive always reach the request as the DEFAULT_ values below.
     */
    public static final String BACKUP_MODE = "backup.mode";

    public static final String BACKUP_DIR = "backup.directory";

    public static final String BACKUP_STATUS = "backup.status";

    public static final String LOCK_PROJECT = "lock.project";

    public static final String BACKUP_ARCHIVE = "backup.archive";

    public static final String DEFAULT_BACKUP_MODE = "online";

    /**
     * Matches the timestamp choice offered by the value choice provider and the default published
     * in getJobSelectAdditionalParameters.
     */
    public static final String DEFAULT_BACKUP_STATUS = "timestamp";

    public static final String DEFAULT_LOCK = "false";

    public static final String DEFAULT_ARCHIVE_BACKUP = "false";

    /**
     * One formatter is shared by every instance and thread, and a bare SimpleDateFormat keeps
     * mutable state, hence the synchronized wrapper. Its output has only digits and hyphens, so it
     * can sit inside a file name.
     */
    private static final SynchronizedSimpleDateFormat BACKUP_DATE_FORMAT = new SynchronizedSimpleDateFormat(
            new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"));

    /**
     * Sent as the request's name parameter and embedded in the report file name; left null, it
     * becomes the text null in that file name.
     */
    private String dbAlias;

    public String getDbAlias() {
        return dbAlias;
    }

    public void setDbAlias(String dbAlias) {
        this.dbAlias = dbAlias;
    }

    @Override
    public String getTaskQueue() {
        return "System Backups";
    }

    @Override
    public String writeReport() {
        // Returns an absolute path, an error text, or null when a process info exists but its
        // report is null; callers cannot tell a path from an error text by type.
        Session session = getIoletSession();
        String ret = null;
        // return value is the absolute file path or an error text
        String sessionUsername = getIoletSession().getSessionUserData().getUser() != null ? getIoletSession()
                .getSessionUserData().getUser().getLogin() : null;
        // For alias db1 and user admin, the name is SystemBackup-db1-admin- followed by the
        // timestamp and .log. With no user, the timestamp follows the alias directly, as
        // SystemBackup-db1 plus the timestamp.
        String reportFilename = "SystemBackup-" + getDbAlias()
                + (sessionUsername != null ? "-" + sessionUsername + "-" : "")
                + BACKUP_DATE_FORMAT.format(new Date()) + ".log";
        // Only the session's first process info is reported.
        ProcessInfo procInfo = session.getFirstProcessInfo();
        if (procInfo != null) {
            List<String> report = procInfo.getReport();
            if (report != null) {
                File reportFile = new File(FileNames.getDailyLogDir(),
                        reportFilename);
                PrintWriter out = null;
                try {
                    // This constructor throws FileNotFoundException or
                    // UnsupportedEncodingException, both IOExceptions, which the catch below turns
                    // into an error text.
                    out = new PrintWriter(reportFile, "UTF-8");
                    for (String m : report) {
                        // Renewing the lease per entry keeps it current during a long write,
                        // measured against the 30 s interval from getPreferredLeaseInterval.
                        setCurrentLease(System.currentTimeMillis());
                        if (m == null)
                            continue;
                        // Entries are written with no separator added, so line breaks must already
                        // be inside the report strings.
                        out.write(m);
                    }
                    out.flush();
                    out.close();
                    ret = reportFile.getAbsolutePath();
                } catch (IOException ioe) {
                    system_imexLogger.info(
                            "Thrown trying to write import log:", ioe);
                    ret = "Unable to write log, see rde.log for details";
                } finally {
                    // Covers the failure paths; after the normal close above, this second close
                    // has no effect.
                    IOUtils.closeQuietly(out);
                }
            }
        } else
            ret = "No Log to write";
        return ret;
    }

    @Override
    public long getPreferredLeaseInterval() {
        return 30 * 1000; // 30 s
    }

    @Override
    public int getProcessPriority() {
        // Fixed at 1, and the setter below ignores its argument, so two backups compare as equal
        // in compareTo.
        return 1;
    }

    @Override
    public void setProcessPriority(int processPriority) {
    }

    @Override
    public void runMe(boolean mustRegisterThread) {

        system_imexLogger.debug("System backup starting Database={}", dbAlias);
        // With true, this call owns the thread registration and undoes it in finally. With false,
        // the caller's thread is assumed registered and only the requestor is switched to this
        // session.
        if (mustRegisterThread)
            ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE,
                    getIoletSession());
        else
            ThreadCenter.getThreadInfo().setRequestor(getIoletSession());

        String backupMode = DEFAULT_BACKUP_MODE; // hard-coded defaults
        String backupDir = getDefaultBackupDir().getAbsolutePath();
        String backupStatus = DEFAULT_BACKUP_STATUS;
        String lockDatabase = DEFAULT_LOCK;
        String backupArchive = DEFAULT_ARCHIVE_BACKUP;
        try {

            // Parameter per call override hard-coded defaults
            if (getExtraParameters() != null) {
                // A present key overrides the default even when its value is empty, since only
                // containsKey is checked.
                if (getExtraParameters().containsKey(BACKUP_STATUS))
                    backupStatus = getExtraParameters().get(
                            BACKUP_STATUS);
                if (getExtraParameters().containsKey(BACKUP_DIR))
                    backupDir = getExtraParameters().get(BACKUP_DIR);
            }
            // The guard avoids building this string when debug logging is off.
            if (system_imexLogger.isDebugEnabled()) {
                String text = "Backup params (from call parameters): database="
                        + dbAlias + ", backup mode=" + backupMode
                        + ", backup dir=" + backupDir + ", backupStatus="
                        + backupStatus + ", lock Database=" + lockDatabase
                        + ", backup archive=" + backupArchive;
                system_imexLogger.debug("{}", text);
            }

            IoletRequest request = new IoletRequestImpl(
                    IoletCache.IoletAlias.XPROJECT, "BackupProject",
                    null);
            request.setParameter("name", dbAlias);
            request.setParameter("txBackupMode", backupMode);
            request.setParameter("txProjectBackupDir", backupDir);
            request.setParameter("txProjectBackupStatus", backupStatus);
            request.setParameter("txLockProject", lockDatabase);
            request.setParameter("txProjectBackupArchive", backupArchive);
            // Handling request
            IoletResponse response = getIoletSession()
                    .handleRequest(request);
            // A message reply is only logged, and only at info level; any other reply is ignored,
            // and nothing is passed back to the caller.
            if (IoletUtils.isMessage(response)) {
                if (system_imexLogger.isInfoEnabled()) {
                    Message msg = (Message) response.getValue();
                    String text = msg.getText();
                    system_imexLogger
                            .info("System Backup for database={} has conditions {}",
                                    dbAlias, text);
                }
            }
        } catch (Exception e) {
            // Every exception is logged and not rethrown, so run returns normally even when the
            // backup fails.
            system_imexLogger.error(
                    "Unexpected exception thrown for System Backup, database={}",
                    e, dbAlias);
        } finally {
            system_imexLogger.debug("System Backup completed Database={}",
                    dbAlias);
            // Unregisters only what this call registered, leaving a caller-owned registration
            // intact.
            if (mustRegisterThread)
                ThreadCenter.getInstance().unregisterThread();
        }
    }

    /**
     * Wrapper for runMe
     **/
    @Override
    public void run() {
        runMe(true); // must register thread
    }

    /**
     * The termination priority is fixed, so this does nothing.
     *
     * @param priority
     */
    @Override
    public void setTerminationPriority(int priority) {

    }

    /**
     * The termination priority is fixed at the lowest value.
     *
     * @return priority
     */
    @Override
    public int getTerminationPriority() {
        // MIN_VALUE is the smallest int, so every other process's termination priority is at least
        // as high.
        return Integer.MIN_VALUE;
    }

    @Override
    public int compareTo(Object o) {
        int compValue = -1;
        if (o instanceof SystemBackupProcess) {
            SystemBackupProcess process = (SystemBackupProcess) o;
            compValue = getProcessPriority() - process.getProcessPriority();

        } else if (o instanceof IAsynchronousProcess) {
            IAsynchronousProcess process = (IAsynchronousProcess) o;
            // The arguments are reversed. For another process with termination priority 5,
            // Integer.compare(5, MIN_VALUE) gives 1, placing this backup after it in ascending
            // order. Integer.compare also avoids the overflow that 5 - MIN_VALUE would cause.
            compValue = Integer.compare(process.getTerminationPriority(),
                    getTerminationPriority());
        }
        // Any other argument, null included, yields -1.
        return compValue;
    }

    public void init() {
    }

    public static File getDefaultBackupDir() {
        return FileNames.getBackupDir();
    }

    @Override
    public String[][] getJobSelectAdditionalParameters() {
        // The two call.parameters rows name the keys runMe reads; the next two rows pair each key
        // with its default.
        String[][] result = {
                { "call.parameters", BACKUP_STATUS },
                { "call.parameters", BACKUP_DIR },
                { BACKUP_STATUS, DEFAULT_BACKUP_STATUS },
                { BACKUP_DIR, getDefaultBackupDir().getAbsolutePath() } };
        return result;
    }

    @Override
    public ValueChoiceProvider getValueChoiceProvider() {
        return new SystemBackupValueChoiceProvider();
    }

    private static class SystemBackupValueChoiceProvider extends
            ValueChoiceProvider {
        private static final long serialVersionUID = -2803285862705779090L;

        @Override
        public String[][] getChoiceList(WebletSession session,
                DSWebletRequest request, String valueField, Attribute itemAttr)
                throws Exception {
            CisResourceBundle rsrc = session.getResourceBundle();
            // Any field other than BACKUP_STATUS gets the inherited empty table.
            String[][] ret = EMPTY_D_ARRAY;
            if (BACKUP_STATUS.equals(valueField)) {
                // Each row holds a status value and its localized help, matching the two headers
                // from getLocalizedHeaders.
                ret = new String[3][2];
                ret[0][0] = "nooverwrite";
                ret[0][1] = rsrc.get("lblNooverwriteStatusShortHelp");
                ret[1][0] = "overwrite";
                ret[1][1] = rsrc.get("lblOverwriteStatusShortHelp");
                ret[2][0] = "timestamp";
                ret[2][1] = rsrc.get("lblTimestampStatusShortHelp");

            }
            return ret;
        }

        @Override
        public String[] getLocalizedHeaders(WebletSession session,
                String valueField) {
            CisResourceBundle rsrc = session.getResourceBundle();
            String[] ret = EMPTY_ARRAY;
            if (BACKUP_STATUS.equals(valueField)) {
                ret = new String[2];
                ret[0] = rsrc.get("hdrBackupStatusMode");
                ret[1] = rsrc.get("hdrBackupStatusModeShortHelp");
            }
            return ret;
        }

        @Override
        public String getParameterNameHelpID() {
            return "PT0012NH";
        }

        @Override
        public String getParameterValueHelpID() {
            return "PT0012VH";
        }

    }

}
