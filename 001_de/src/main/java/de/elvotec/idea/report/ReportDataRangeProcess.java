/*
 * Runs a report data aggregation for a time range. It reads the start and stop values from the
 * extra parameters, looks up the named reporting connector in the data store, and sends a
 * TriggerSimpleAggregation request to that connector's consolidation servlet through the
 * IoletSession. Each outcome (bad parameters, inactive connector, mapped return code, exception)
 * is added as a line to logMessages. writeReport later writes those lines to a file in the daily
 * log directory. setConnectorName must be called before runMe or writeReport, because writeReport
 * calls replace on connectorName.
 */
package de.elvotec.idea.report;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.asynch.ValueChoiceProvider;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.ProjectExportProcess;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Process to aggregate report data for a given range of days.
 */
@RevisionInfo(revision = "$Revision: $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class ReportDataRangeProcess extends AuthenticatedSchedulable {

    private static final Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);

    private static final String EXTRA_PARAM_RANGE_START = "range_data_date_start";
    private static final String EXTRA_PARAM_RANGE_STOP = "range_data_date_stop";
    private static final String EXTRA_PARAM_DELETION = "range_data_deletion";

    /**
     * Lists only the parameters that parseLongs converts to Long; the deletion flag is read
     * separately in runMe as a raw string.
     */
    private static final String[] EXTRA_PARAMS = {EXTRA_PARAM_RANGE_START,EXTRA_PARAM_RANGE_STOP};

    private String connectorName;
    /**
     * Shared between runMe and writeReport and never cleared, so a second run on the same instance
     * appends to the lines of the first.
     */
    private final List<String> logMessages = new LinkedList<String>();

    public void init() {
    }

    @Override
    public String getTaskQueue() {
        return "Report Data Aggregation Range Process";
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public String getConnectorName() {
        return connectorName;
    }

    @Override
    public String writeReport() {
        // The file name is built from the connector name with spaces turned to underscores, the
        // login, and the current time in this pattern, so a connector "Main Report" gives
        // "ReportDataRangeProcess-Main_Report-<login>_<yyyyMMdd_HHmmss>.log".
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String user = getIoletSession().getLogin();
        String connector = connectorName.replace(' ', '_');
        String reportFilename = "ReportDataRangeProcess-" + connector + "-" + user + "_"+dateFormat.format(new Date())+".log";
        File reportFile = new File(FileNames.getDailyLogDir(), reportFilename);
        try (PrintWriter out = new PrintWriter(reportFile, "UTF-8")) {
            for (String message : logMessages) {
                out.println(message);
            }
            out.flush();
        } catch (IOException ioException) {
            // A write failure is only logged, and the file name is still returned as if the file
            // existed.
            trackLogger.info("failed: writing log file {}", ioException, reportFilename);
        }
        return reportFilename;
    }

    @Override
    public long getPreferredLeaseInterval() {
        return -1;
    }

    @Override
    public int getProcessPriority() {
        return 1;
    }

    @Override
    public void setProcessPriority(int processPriority) {
        // Ignore
    }

    @Override
    public void runMe(boolean mustRegisterThread) {
        trackLogger.debug("Trigger report data aggregration of connector '{}'", connectorName);

        String login = getIoletSession().getLogin();
        logMessages.add("Data aggregation of range reporting connector "+connectorName+", user "+login+"authenticated for this Process.");

        // Also guarantees that getExtraParameters() is non-null, which the deletion lookup further
        // down relies on.
        Map<String,Long> aggregationParams = parseLongs();
        Long startDayObj = aggregationParams.get(EXTRA_PARAM_RANGE_START);
        Long stopDayObj = aggregationParams.get(EXTRA_PARAM_RANGE_STOP);
        // When the start or stop parameter is missing or not a valid long, parseLongs leaves no
        // entry for it; the run then ends here with a message in the report log.
        if (startDayObj == null || stopDayObj == null) {
            logMessages.add("Missing or invalid range start or stop parameter, no data aggregation triggered.");
            return;
        }
        long startDay = startDayObj;
        long stopDay = stopDayObj;
        // Despite the names, startDay, stopDay and currentDay are millisecond timestamps, set with
        // setTimeInMillis and compared with Date.getTime().
        long currentDay = (new Date()).getTime();

        // When the start is not before the current time, runMe returns without sending a request
        // and without adding any log line; stopDay is not checked against startDay.
        if (startDay<currentDay) {
            Calendar startDate = new GregorianCalendar();
            startDate.setTimeInMillis(startDay);

            Calendar endDate = new GregorianCalendar();
            endDate.setTimeInMillis(stopDay);
            IoletSession session = getIoletSession();
            DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
            ReportConnectors connectors = dataStore.get(ReportConnectors.class);
            ConnectorData connector = connectors.getConnector(connectorName);
            // getConnector returns null if the named connector is not active; nothing is sent then.
            if (connector == null) {
                logMessages.add("Reporting connector " + connectorName + " is not active.");
                return;
            }
            String servletUrl = connector.getServletUrlConsolidation();
            // Targets the IREP iolet alias at the connector's consolidation URL, not its regular
            // servlet URL.
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IREP, "TriggerSimpleAggregation", servletUrl);
            ReportConnectorHelper.getInstance().putStartAndEndDateIntoIoletRequest(startDate, endDate, request);
            // The flag is converted by StringUtils.isPositive and always sent as the string "true"
            // or "false".
            boolean deletionValue = StringUtils.isPositive(this.getExtraParameters().get(EXTRA_PARAM_DELETION));
            request.setParameter("deletion", Boolean.toString(deletionValue));
            try {
                IoletResponse response = session.handleRequest(request);
                // A null or non-Integer value throws here, and the catch below turns that into the
                // generic exception message.
                int returnValue = (Integer)response.getValue();
                String msg;
                // Maps the recorder's return code to a report line; for example 5 reports that
                // another aggregation is running, and any code outside 2 to 5, such as 7, gives
                // "Unknown return code ..., code=7".
                switch(returnValue) {
                    case 2:
                        msg = "Report data aggregation start was succesful.";
                        break;
                    case 3:
                        msg = "An exception occured while starting the data aggregation.";
                        break;
                    case 4:
                        msg = "Unexpected return code from tracking recorder.";
                        break;
                    case 5:
                        msg = "Another data aggregation is currently runnning.";
                        break;
                    default:
                        msg = "Unknown return code from tracking recorder, code="+returnValue;
                        break;
                }
                logMessages.add(msg);
            } catch (Exception exception) {
                logMessages.add("Unexpected exception. See rde.log for details.");
                trackLogger.info("Unexpected Exception while triggering the report data aggregation", exception);
            }
        }
    }

    /**
     * Converts the start and stop parameters to Long. An absent parameter gets no entry and no
     * message. For start "1000" and stop "abc" the result is {range_data_date_start=1000}, and the
     * line "Invalid value of parameter range_data_date_stop, value=abc" is logged, so runMe then
     * stops at its null check.
     */
    private Map<String,Long> parseLongs() {
        if (getExtraParameters() == null) {
            setExtraParameters(new HashMap<String, String>());
        }
        Map<String,Long> result = new HashMap<>();
        for (String paramName : EXTRA_PARAMS) {
            String longString = getExtraParameters().get(paramName);
            if (longString != null) {
                try {
                    Long value = Long.parseLong(longString);
                    result.put(paramName, value);
                } catch (NumberFormatException formatException) {
                    String message = "Invalid value of parameter "+paramName+", value="+longString;
                    logMessages.add(message);
                    formatException.printStackTrace(Console.ignore);
                }
            }
        }
        return result;
    }

    @Override
    public void run() {
        runMe(true);
    }

    @Override
    public void setTerminationPriority(int priority) {
        // Ignore
    }

    @Override
    public int getTerminationPriority() {
        return Integer.MIN_VALUE;
    }

    /**
     * The ProjectExportProcess branch is checked first and returns this priority (always 1) minus
     * the other's, so against a priority of 3 the result is -2. Any other IAsynchronousProcess is
     * compared by termination priority. Because this side is Integer.MIN_VALUE, the result is 0
     * when the other is also MIN_VALUE and 1 otherwise. Any other object gives -1.
     */
    @Override
    public int compareTo(Object o) {
        int compValue = -1;
        if (o instanceof ProjectExportProcess) {
            ProjectExportProcess process = (ProjectExportProcess) o;
            compValue =  getProcessPriority() - process.getProcessPriority();
        } else if (o instanceof IAsynchronousProcess) {
            IAsynchronousProcess process = (IAsynchronousProcess) o;
            compValue =  Integer.compare(process.getTerminationPriority(), getTerminationPriority());
        }
        return compValue;
    }

    @Override
    public String[][] getJobSelectAdditionalParameters() {

        // The three "call.parameters" rows name the job's parameters, and the following rows give
        // their defaults. With the default start of "0", the start is before the current time, so
        // the range check in runMe passes.
        String[][] result = {
                { "call.parameters", EXTRA_PARAM_RANGE_START },
                { "call.parameters", EXTRA_PARAM_RANGE_STOP },
                { "call.parameters", EXTRA_PARAM_DELETION },
                { EXTRA_PARAM_RANGE_START, "0" },
                { EXTRA_PARAM_RANGE_STOP, "0" },
                { EXTRA_PARAM_DELETION, "false" }
        };
        return result;
    }

    @Override
    public ValueChoiceProvider getValueChoiceProvider() {
        return null;
    }

}
