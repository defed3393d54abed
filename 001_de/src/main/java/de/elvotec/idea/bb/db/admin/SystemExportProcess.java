/*
 * Runs one scheduled export of a system database. It builds a SystemExportContext that is either
 * limited by a named export definition, fetched through the IDATABASES iolet, or allowed to export
 * everything. It stores that context on the iolet session under "idatabases.export.context" and
 * then sends "ExportSystemDatabase" through the same session. A plain response value becomes the
 * report name, while a Message response is only logged. run() registers the current thread around
 * the work; runMe(false) expects a thread that is already registered and only sets its requestor.
 * The dbAlias has to be set beforehand because it picks both the export directory and the
 * context's database.
 */
package de.elvotec.idea.bb.db.admin;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.DateHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SystemExportProcess extends AuthenticatedSchedulable {
    private static Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);
    private String dbAlias;
    /**
     * Starts as "Repository Export" and is what getTaskQueue reports.
     */
    private String taskQueue;
    /**
     * Starts empty and is overwritten only when the export response is not a message.
     */
    private String reportName;

    public SystemExportProcess() {
        super();
        this.taskQueue = "Repository Export";
        this.reportName = "";
    }

    public void init() {
    }

    public String getDbAlias() {
        return dbAlias;
    }

    public void setDbAlias(String dbAlias) {
        this.dbAlias = dbAlias;
    }

    @Override
    public String getTaskQueue() {
        return taskQueue;
    }

    public void setTaskQueue(String taskQueue) {
        this.taskQueue = taskQueue;
    }

    @Override
    public String writeReport() {
        // Guards against setReportName(null), so the report text is never null.
        if (reportName == null) {
            return "";
        }
        return reportName;
    }

    @Override
    public long getPreferredLeaseInterval() {
        return 30000;
    }

    @Override
    public int getProcessPriority() {
        return 1;
    }

    @Override
    public void setProcessPriority(int processPriority) {
    }

    @Override
    public void runMe(boolean mustRegisterThread) {
        contentLogger.debug("Project export starting Project={}", dbAlias);
        // When registering here, the matching unregisterThread call in the finally block releases
        // the thread again; otherwise the caller owns the registration.
        if (mustRegisterThread) {
            ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getIoletSession());
        } else {
            ThreadCenter.getThreadInfo().setRequestor(getIoletSession());
        }
        // Shadows the field of the same name but holds the same value, read once for the rest of
        // the run.
        String dbAlias = getDbAlias();
        // Gives names of the form "<alias>_yyyyMMdd_HHmmss"; it is used only when no export
        // definition is supplied.
        String name = dbAlias + "_" + DateHelper.getDateInFormat("yyyyMMdd_HHmmss", null);
        // Only feeds the debug log text; it is replaced by the definition name when one is given.
        String exportDefName = "Standard";
        try {
            File exportDir = FileNames.getSystemExportDir(dbAlias);
            SystemExportContext expContext = new SystemExportContext();
            expContext.setExportDir(exportDir.getAbsolutePath());
            String exportDef = null;
            expContext.setDatabase(getDbAlias());
            // Extra parameters may be absent, in which case the run falls through to the
            // export-everything branch.
            if (getExtraParameters() != null) {
                exportDef = getExtraParameters().get("export.definition");
            }
            if (exportDef != null) {
                exportDefName = exportDef;
                IoletRequest defsRequest =
                    new IoletRequestImpl(IoletCache.IoletAlias.IDATABASES, "GetExportDefinitions", null);
                IoletResponse defsResponse = getIoletSession().handleRequest(defsRequest);
                Attribute root = (Attribute) defsResponse.getValue();
                if (root != null) {
                    Attribute defAttr =
                        BAO.Attribute().getAttributeByNameNoEx(root, exportDef);
                    // An unknown definition name aborts the whole export: the exception lands in
                    // the catch below and is only logged, and no export request is sent.
                    if (defAttr == null) {
                        throw new IllegalStateException(
                            "Attempt was made to use a System Export Definition [name="
                                + exportDef + "] that does not exist");
                    }
                    expContext.configure(defAttr);
                    // Restricts the export to what the definition configured instead of
                    // everything.
                    expContext.setAllowAll(false);
                }
            } else {
                // Without a definition every item is exported, and the generated timestamped name
                // serves as both definition name and description.
                expContext.setAllowAll(true);
                expContext.setExportDefinitionName(name);
                expContext.setExportDescription(name);
            }
            // Must happen before the export request, which carries null parameters and so receives
            // its settings only through this session attribute.
            getIoletSession().setAttribute("idatabases.export.context", expContext);
            if (contentLogger.isDebugEnabled()) {
                String text = "Starting System Export for dbAlias=" + dbAlias +
                    ", using Export Definition=" + exportDefName;
                contentLogger.debug("{}", text);
            }
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IDATABASES, "ExportSystemDatabase", null);
            IoletResponse response = getIoletSession().handleRequest(request);
            // A non-message value is cast to String; any other type throws ClassCastException,
            // which the catch below logs.
            if (!IoletUtils.isMessage(response)) {
                String reportName = (String) response.getValue();
                setReportName(reportName);
            }
            if (IoletUtils.isMessage(response) && contentLogger.isInfoEnabled()) {
                Message msg = (Message) response.getValue();
                String text = msg.getText();
                contentLogger.info("System Export for dbAlias={} has conditions {}", dbAlias, text);
            }
        } catch (Exception e) {
            // Every failure is swallowed here, so the scheduler sees a normal return and the
            // report name keeps its previous value.
            contentLogger.error("Unexpected exception thrown for System Export, dbAlias={}", e, dbAlias);
        } finally {
            contentLogger.debug("System Export completed dbAlias={}", dbAlias);
            if (mustRegisterThread) {
                ThreadCenter.getInstance().unregisterThread();
            }
        }
    }

    @Override
    public void run() {
        // Scheduled runs always register their own thread.
        runMe(true);
    }

    @Override
    public void setTerminationPriority(int priority) {
    }

    @Override
    public int getTerminationPriority() {
        // The lowest possible value, so in compareTo against another asynchronous process this one
        // orders after any process with a higher termination priority.
        return Integer.MIN_VALUE;
    }

    @Override
    public int compareTo(Object o) {
        // Objects of unrelated types compare as -1. Two export processes always give 0 because
        // both priorities are fixed at 1. For another process with termination priority 5,
        // Integer.compare(5, MIN_VALUE) returns 1.
        int compValue = -1;
        if (o instanceof SystemExportProcess) {
            SystemExportProcess process = (SystemExportProcess) o;
            compValue = getProcessPriority() - process.getProcessPriority();
        } else if (o instanceof IAsynchronousProcess) {
            IAsynchronousProcess process = (IAsynchronousProcess) o;
            compValue = Integer.compare(process.getTerminationPriority(), getTerminationPriority());
        }
        return compValue;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }
}
