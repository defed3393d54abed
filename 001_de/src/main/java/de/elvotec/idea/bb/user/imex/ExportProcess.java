/*
 * Abstract base for user export tasks that run as scheduled, authenticated processes. Subclasses
 * implement init and may override the pre- and post-condition hooks. The export connector set
 * through setExportConnector identifies the task for equals and hashCode and names the report
 * file. printReport writes the ProcessInfo report once to the daily log directory and caches the
 * path, and scheduling order uses process priority among exports and termination priority
 * otherwise.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.imex.ExportConnector;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class ExportProcess
        extends AuthenticatedSchedulable {

    private static Logger user_imexLogger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);

    private String logFilePath = null;

    /**
     * Unlike the CSV import, the termination priority here can be set and is used in compareTo.
     */
    protected int terminationPriority;

    protected ExportConnector exportConnector;

    private int processPriority;

    /**
     * Protected so subclasses can read or reset it; while true, printReport returns the cached
     * path.
     */
    protected boolean reportWritten = false;

    @Override
    public int getTerminationPriority() {
        return terminationPriority;
    }

    @Override
    public void setTerminationPriority(int terminationPriority) {
        this.terminationPriority = terminationPriority;
    }

    @Override
    public final boolean equals(Object obj) {
        // Two exports are equal when both have no connector, or when their connector aliases are
        // equal, with two null aliases also counting as equal; the method is final, so subclasses
        // keep this identity.
        if (!(obj instanceof ExportProcess)) {
            return false;
        }

        ExportProcess ep = (ExportProcess) obj;
        if (exportConnector == null) {
            return ep.getExportConnector() == null;
        }
        if (ep.getExportConnector() == null) {
            return false;
        }
        if (exportConnector.getAlias() == null) {
            return ep.getExportConnector().getAlias() == null;
        }
        return exportConnector.getAlias().equals(ep.getExportConnector().getAlias());
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: 91 plus the alias hash, or 91 when there is no connector or
        // no alias.
        int hash = 7;
        hash = 13 * hash + (this.exportConnector != null && this.exportConnector.getAlias() != null ? this.exportConnector.getAlias().hashCode() : 0);
        return hash;
    }

    public abstract void init();

    @Override
    public long getPreferredLeaseInterval() {
        // 60000 ms, that is one minute.
        return 60000L;
    }

    @Override
    public int getProcessPriority() {
        return processPriority;
    }

    @Override
    public void setProcessPriority(int processPriority) {
        this.processPriority = processPriority;
    }

    @Override
    public int compareTo(Object obj) {
        // Exports are ordered by ascending process priority, other asynchronous processes by
        // reversed termination priority, and anything else gives -1; for process priorities 3
        // against 5 the result is -2.
        int compValue = -1;
        if (obj instanceof ExportProcess) {
            ExportProcess process = (ExportProcess) obj;
            compValue = this.processPriority - process.getProcessPriority();
        } else if (obj instanceof IAsynchronousProcess) {
            IAsynchronousProcess process = (IAsynchronousProcess) obj;
            compValue = Integer.compare(process.getTerminationPriority(), this.getTerminationPriority());
        }
        return compValue;
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public String getName() {
        // The name is read from the ProcessInfo, or is empty when there is none; setName has no
        // effect.
        if (this.getProcessInfo() == null) {
            return "";
        }
        return this.getProcessInfo().getProcessName();
    }

    /**
     * hook to enable concrete implementations to check for system state before running the concrete operation.
     * call super.runPreConditions() in implementing classes.
     */
    protected void runPreConditions() {
        //empty hook to be implemented in subclasses
    }

    /**
     * hook to enable concrete implementations to work after the concrete operation has done its work.
     * call super.runPostConditions() in your implementation
     */
    protected void runPostConditions() {
        //empty hook to be implemented in subclasses
    }

    /**
     * @return Returns the exportConnector.
     */
    public ExportConnector getExportConnector() {
        return exportConnector;
    }

    /**
     * @param exportConnector The exportConnector to set.
     */
    public void setExportConnector(ExportConnector exportConnector) {
        this.exportConnector = exportConnector;
    }

    @Override
    public String getTaskQueue() {
        return "StandardUserImEx";
    }

    public boolean isReportWritten() {
        return reportWritten;
    }

    public void setReportWritten(boolean reportWritten) {
        this.reportWritten = reportWritten;
    }

    protected String printReport() {
        synchronized (this) {
            // Follows the same flow as the import report, except that the important-only flag is
            // read with getValue and the file is not created beforehand, because the PrintWriter
            // creates it.
            if (isReportWritten()) {
                return logFilePath;
            }
            if (getIoletSession().getAttribute("txNolog") != null) {
                return "No Log File written.";
            }
            Boolean writeImportant = (Boolean) getIoletSession().getValue("rde.log.important.only");
            if (writeImportant != null && writeImportant.equals(Boolean.FALSE)) {
                return "No Log File written.";
            }
            String login = this.getLogin();
            if (login == null || login.trim().length() == 0) {
                login = getIoletSession().getSessionUserData().getUser().getLogin();
            }
            // A connector must be set, and no exception other than IOException is caught in this
            // method, so failures here reach the caller.
            String alias = this.getExportConnector().getAlias();
            String logFile = ImExUtilities.getStandardExportReportFilename(login, alias);
            File log = new File(FileNames.getDailyLogDir(), logFile);

            logFilePath = log.getAbsolutePath();

            if (this.getProcessInfo() != null) {
                this.getProcessInfo().addToReport("===== END =====\n");
                List<String> report = this.getProcessInfo().getReport();

                PrintWriter out = null;
                try {
                    out = new PrintWriter(log, "UTF-8");
                    // Null entries are skipped and each entry is printed unchanged, with no
                    // newline added.
                    for (String m : report) {
                        if (m == null) {
                            continue;
                        }
                        out.print(m);
                    }
                    out.flush();
                    out.close();
                    // Only a completed write sets the flag, so after a failed write a later call
                    // tries again.
                    setReportWritten(true);
                } catch (IOException ioe) {
                    user_imexLogger.trace("Thrown trying to write import log:", ioe);
                } finally {
                    IOUtils.closeQuietly(out);
                }
            }
            return logFilePath;
        }
    }
}
