/*
 * Runs a user CSV import as a scheduled, authenticated background task. A CSVImportFileParser, set
 * beforehand through setParser, checks the file, supplies the import metadata and yields one User
 * per line. Each user that parses without messages is sent to the user iolet as an ImportUser
 * request, while progress, per-line results and errors go to the ProcessInfo. After the loop, or
 * after an early failure, printReport writes the collected report once to a file in the daily log
 * directory and caches its path. Against other CSV imports the order follows process priority;
 * against other asynchronous processes it follows termination priority.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 64658 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CSVImportProcess extends AuthenticatedSchedulable {

    private static final Logger user_imexLogger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Only read by compareTo and getProcessPriority.
     */
    private int processPriority;

    /**
     * Set once printReport has written the log file, after which later calls return the cached
     * logFilePath instead of writing again.
     */
    private boolean reportWritten;

    private CSVImportFileParser parser;

    /**
     * Absolute path of the report file, assigned by printReport before writing, so it is returned
     * even when the write fails.
     */
    private String logFilePath;

    public void init() {
    }

    @Override
    public void run() {
        this.runMe(true);
    }

    @Override
    public void runMe() {
        this.runMe(false);
    }

    @Override
    public void runMe(boolean mustRegisterThread) {
        // When true, the thread is registered here and unregistered in the finally block;
        // otherwise the caller's existing ThreadInfo only gets this session as requestor and
        // nothing is unregistered.
        if (mustRegisterThread) {
            ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE,
                    this.getIoletSession());
        } else {
            ThreadCenter.getThreadInfo().setRequestor(this.getIoletSession());
        }
        try {
            CisResourceBundle defRsrc = this.getIoletSession().getResourceBundle();
            // Template for the status line, whose {warnings} and {errors} placeholders are filled
            // after every line.
            String progressEndValue = defRsrc.get("UserCSVImportEndValue");
            ProcessInfo processInfo = this.getProcessInfo();
            // ProcessInfo may be null, so every status and report call in this method is guarded.
            if (processInfo != null) {
                processInfo.setStatus("AsynchRunning");
                processInfo.addToReport("==== BEGIN ====\n");
                processInfo.addToReport("User CSV Import\n");
                processInfo.addToReport("Import Task " + this.getImportName() + "\n");
                processInfo.addToReport("Importing from file " + this.parser.getFilename() + "\n");
            }

            try {
                // A file that fails the check ends the run before parser.init, so shutdown is not
                // called on this path, but the report is still written.
                if (!this.parser.isFileOK()) {
                    String error = StringTool.replace(defRsrc.get("UserCSVImportImportFileError"), "{file}", parser.getFilename());
                    if (processInfo != null) {
                        processInfo.setProgressDetail(error);
                        processInfo.addToErrorReport(error + "\n");
                        processInfo.setStatus("AsynchDone");
                    }
                    this.printReport();
                    return;
                }

                // init must succeed before the metadata or any line is read; any Throwable from it
                // is logged, reported, written to the log file and followed by parser.shutdown.
                this.parser.init(this.getIoletSession());
            } catch (Throwable th) {
                logLogger.info("", th);
                if (processInfo != null) {
                    processInfo.setProgressDetail(th.toString());
                    processInfo.addToErrorReport(th.toString() + "\n");
                }
                this.printReport();
                this.parser.shutdown(this.getIoletSession(), true);
                return;
            }

            // users is the 1-based number of the line shown in the progress text and is
            // incremented at the end of each pass; warnings is only ever shown in the status line.
            int users = 1;
            int warnings = 0;
            int errors = 0;
            ImExMetaData metaData = this.parser.getMetaData();
            // A termination request stops the loop between lines; the remaining lines are skipped,
            // but cleanup and the report still run.
            while (this.parser.hasNextLine() && !isToTerminate()) {
                // If the session already carries the important-only attribute, it is forced to
                // TRUE before each line, so printReport will not skip the log because of a FALSE
                // value.
                if (getIoletSession().getAttribute("rde.log.important.only") != null) {
                    getIoletSession().setAttribute("rde.log.important.only", Boolean.TRUE);
                }
                boolean isError = false;
                // Stamps the lease with the current time for every line, and again for every
                // report message below, during imports that can run long.
                this.setCurrentLease(System.currentTimeMillis());
                // Collects the parser's messages for this line plus the outcome added below; all
                // entries go to either the error report or the normal report, depending on
                // isError.
                List<String> report = new ArrayList<String>();
                try {
                    User user = this.parser.processNext(this.getIoletSession(), report);
                    // import action 1 means delete: nothing to import for such lines
                    if (metaData.getUserImportAction() == 1 || report.size() > 0) {
                        // Outside delete mode, any parser message makes the line an error; the
                        // messages are joined, each followed by ", ", so messages A and B give the
                        // reason "A, B, ".
                        if (metaData.getUserImportAction() != 1) {
                            errors++;
                            isError = true;
                            StringBuilder buff = new StringBuilder();
                            for (int i = 0; i < report.size(); i++) {
                                buff.append(report.get(i).toString()).append(", ");
                            }
                            report.add("Import User [" + user.getLogin() + "] Not OK, Reason = " + buff.toString());
                        }
                    } else {
                        // Only users without parser messages reach the iolet, and the
                        // force-new-password flag from the import configuration is applied first.
                        if (this.isForceNewPasswordOnLogin()) {
                            user.setForceNewPasswordOnLogin(true);
                        }
                        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "ImportUser", user);
                        // The iolet receives the import metadata as a request parameter alongside
                        // the user.
                        request.setParameter("user.imex.meta.data", metaData);
                        try {
                            IoletResponse response = this.getIoletSession().executeIoletRequest(request);
                            ImportResult importResult = (ImportResult) response.getValue();
                            if (importResult.isOk()) {
                                report.add("Import User [" + user.getLogin() + "] OK");
                            } else {
                                errors++;
                                isError = true;
                                report.add("Import User [" + user.getLogin() + "] Not OK, Reason = " + importResult.getMessage());
                            }
                        } catch (Exception e) {
                            // A failing iolet call counts as an error but adds no message, so the
                            // report for that line can stay empty.
                            errors++;
                            isError = true;
                            logLogger.info("", e);
                        }
                    }
                } catch (Exception e) {
                    // An exception from parsing or from the checks above is counted once, and its
                    // text becomes the report for the line.
                    logLogger.info("", e);
                    errors++;
                    isError = true;
                    report.add(e.toString());
                }

                // The status line is rebuilt after each line with the running totals, for example
                // "0" warnings and "3" errors so far.
                String localizedEndValue = StringTool.replace(progressEndValue, "{warnings}", Integer.toString(warnings));
                localizedEndValue = StringTool.replace(localizedEndValue, "{errors}", Integer.toString(errors));
                if (processInfo != null) {
                    processInfo.setProgressStatusLine(localizedEndValue);
                }

                Iterator reportIterator = report.iterator();

                try {
                    // Termination is also checked between messages, so the report for a line can
                    // be cut short.
                    while (reportIterator.hasNext() && !this.isToTerminate()) {
                        this.setCurrentLease(System.currentTimeMillis());
                        String msg = reportIterator.next().toString() + "\n";
                        if (this.getProcessInfo() != null) {
                            if (isError) {
                                this.getProcessInfo().addToErrorReport(msg);
                            } else {
                                this.getProcessInfo().addToReport(msg);
                            }
                        }
                    }
                } catch (Exception e) {
                    logLogger.info("", e);
                }

                String progressValue;
                // Delete mode uses its own progress text.
                if (metaData.getUserImportAction() == 1) {
                    progressValue = defRsrc.get("UserCSVDeleteProgressValue");
                } else {
                    progressValue = defRsrc.get("UserCSVImportProgressValue");
                }
                progressValue = StringTool.replace(progressValue, "{users}", Integer.toString(users));
                // The total leaves out the header line when there is one; 101 import lines with a
                // header give a {total} of 100.
                progressValue = StringTool.replace(progressValue, "{total}", Integer.toString(parser.hasHeaderLine() ? parser.getImportLinesCount() - 1 : parser.getImportLinesCount()));

                if (processInfo != null) {
                    processInfo.setProgressDetail(progressValue);
                }
                ++users;
            }

            if (processInfo != null) {
                processInfo.setStatus("AsynchDone");
            }
            // Cleanup runs before printReport, so its summary lands in the written file ahead of
            // the END marker.
            doPostExecuteTasks();
            this.printReport();
            return;
        } finally {
            if (mustRegisterThread) {
                ThreadCenter.getInstance().unregisterThread();
            }
        }
    }

    private void doPostExecuteTasks() {
        // Cleanup runs even without a ProcessInfo; its returned text is only recorded when one
        // exists.
        String report = this.parser.cleanup(this.getIoletSession());
        if (this.getProcessInfo() != null) {
            this.getProcessInfo().addToReport(report);
        }
    }

    @Override
    public int compareTo(Object obj) {
        // CSV imports are ordered by ascending process priority through subtraction. Another
        // asynchronous process gets the reversed comparison of termination priorities, which with
        // this class's Integer.MIN_VALUE gives 1 unless the other is also MIN_VALUE (then 0).
        // Anything else gives -1.
        int compValue = -1;
        if (obj instanceof CSVImportProcess) {
            CSVImportProcess process = (CSVImportProcess) obj;
            compValue = this.processPriority - process.getProcessPriority();
        } else if (obj instanceof IAsynchronousProcess) {
            IAsynchronousProcess process = (IAsynchronousProcess) obj;
            compValue = Integer.compare(process.getTerminationPriority(), this.getTerminationPriority());
        }
        return compValue;
    }

    @Override
    public long getPreferredLeaseInterval() {
        // 900000 ms, that is 15 minutes.
        return 900000L;
    }

    @Override
    public int getProcessPriority() {
        return this.processPriority;
    }

    @Override
    public String getTaskQueue() {
        return "User CSV Imports";
    }

    @Override
    public int getTerminationPriority() {
        // Fixed at the lowest int value, and setTerminationPriority ignores its argument, so this
        // value never changes.
        return Integer.MIN_VALUE;
    }

    @Override
    public void setProcessPriority(int processPriority) {
        this.processPriority = processPriority;
    }

    @Override
    public void setTerminationPriority(int priority) {
    }

    @Override
    public String writeReport() {
        // Delegates to printReport, so once the file is written every call returns the same path.
        return printReport();
    }

    public boolean isReportWritten() {
        return reportWritten;
    }

    public void setReportWritten(boolean reportWritten) {
        this.reportWritten = reportWritten;
    }

    protected String printReport() {
        // Locking on this keeps two callers from both passing the reportWritten check and writing
        // the file twice.
        synchronized (this) {
            try {
                if (isReportWritten()) {
                    return logFilePath;
                }

                // A txNolog attribute of any value, or an important-only flag that is explicitly
                // FALSE, suppresses the file and returns a message instead of a path.
                if (getIoletSession().getAttribute("txNolog") != null) {
                    return "No Log File written.";
                }
                Boolean writeImportant = (Boolean) getIoletSession().getAttribute("rde.log.important.only");
                if (writeImportant != null && writeImportant.equals(Boolean.FALSE)) {
                    return "No Log File written.";
                }

                String login = this.getLogin();
                // Falls back to the login of the session user when the process has no login of its
                // own.
                if(StringUtils.isEmptyString(login)) {
                    login = getIoletSession().getSessionUserData().getUser().getLogin();
                }
                String alias = this.getImportName();

                String logFile = ImExUtilities.getCSVImportReportFilename(login, alias);
                // The file name is built from the login and the import name, and the file is
                // placed in the daily log directory.
                File log = FileAccessUtils.createFile(FileNames.getDailyLogDir(), logFile);

                logFilePath = log.getAbsolutePath();

                if (this.getProcessInfo() != null) {
                    // The END marker is appended to the in-memory report before writing, so it
                    // becomes the last entry in the file.
                    this.getProcessInfo().addToReport("===== END =====\n");
                    List<String> report = this.getProcessInfo().getReport();

                    PrintWriter out = null;
                    try {
                        out = new PrintWriter(log, "UTF-8");
                        Iterator<String> reportIterator = report.iterator();
                        while (reportIterator.hasNext()) {
                            this.setCurrentLease(System.currentTimeMillis());
                            // Null entries are skipped; entries already end in their own newlines,
                            // so they are written unchanged.
                            String m = reportIterator.next();
                            if (m == null) {
                                continue;
                            }
                            out.write(m);
                        }
                        out.flush();
                        out.close();
                        // Only a completed write marks the report as written; an IOException is
                        // traced and the path is still returned.
                        setReportWritten(true);
                    } catch (IOException ioe) {
                        user_imexLogger.trace("Thrown trying to write import log:", ioe);
                    } finally {
                        IOUtils.closeQuietly(out);
                    }
                }
                return logFilePath;
            } catch (Exception e) {
                // Any other exception returns a fixed failure text instead of a path.
                logLogger.info("", e);
                return "Failed to write log file";
            }
        }
    }

    public String getImportName() {
        // This and the accessors below read from the parser and its configuration, so setParser
        // must have been called first.
        return this.parser.getImportName();
    }

    public CSVImportFileParser getParser() {
        return parser;
    }

    public void setParser(CSVImportFileParser parser) {
        this.parser = parser;
    }

    @Override
    public String getTaskAlias() {
        return this.parser.getImportName();
    }

    public String getDescription() {
        return this.parser.getCsvImportConfig().getDescription();
    }

    public boolean isForceNewPasswordOnLogin() {
        return this.parser.getCsvImportConfig().isForceNewPasswordOnLogin();
    }
}
