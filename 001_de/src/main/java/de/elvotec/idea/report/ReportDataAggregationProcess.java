/*
 * Runs as a scheduled job that asks one reporting connector's remote service to aggregate report
 * data for a time window. runMe reads the dayOffset, startHour and duration extra parameters
 * (defaults -1, 0 and 24) and checks them. It then looks up the connector in the ReportConnectors
 * store and sends a "TriggerSimpleAggregation" request to the connector's consolidation URL
 * through the session. Messages from runMe and parseIntegers pile up in logMessages, and
 * writeReport writes them to the daily log directory. setConnectorName must be called before runMe
 * and writeReport, since both use the name. The remaining methods describe the job's parameters
 * and the start-hour choice list for the job edit dialog, and let an anonymous or empty login run
 * as the server's anonymous user.
 */
package de.elvotec.idea.report;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.asynch.ValueChoiceProvider;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.i18n.CisResourceBundle;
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

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReportDataAggregationProcess extends AuthenticatedSchedulable {

    private static final Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);

    private static final String EXTRA_PARAM_DAY_OFFSET = "dayOffset";
    private static final String EXTRA_PARAM_START_HOUR = "startHour";
    private static final String EXTRA_PARAM_DURATION = "duration";
    private static final String EXTRA_PARAM_DELETION = "deletion";
    /**
     * EXTRA_PARAMS and EXTRA_PARAM_DEFAULTS are parallel arrays, so index i of one holds the
     * default for index i of the other. Deletion is not included because it is read separately as
     * a boolean.
     */
    private static final String[] EXTRA_PARAMS = { EXTRA_PARAM_DAY_OFFSET, EXTRA_PARAM_START_HOUR, EXTRA_PARAM_DURATION };
    private static final int DEFAULT_OFFSET = -1;
    private static final int DEFAULT_START_HOUR = 0;
    private static final int DEFAULT_DURATION = 24;
    private static final int[] EXTRA_PARAM_DEFAULTS = { DEFAULT_OFFSET, DEFAULT_START_HOUR, DEFAULT_DURATION };

    private String connectorName;

    /**
     * Never cleared, so a second run of the same instance appends to the messages of the first
     * run.
     */
    private final List<String> logMessages = new LinkedList<String>();

    public void init() {
    }

    @Override
    public String getTaskQueue() {
        return "Report Data Aggregation";
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public String getConnectorName() {
        return connectorName;
    }

    @Override
    public String writeReport() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final String user = getIoletSession().getLogin();
        // Only spaces are replaced. For connector "Web Shop" and login "jobs", the name becomes
        // "ReportDataAggregationProcess-Web_Shop-jobs_<yyyyMMdd_HHmmss>.log".
        final String connector = connectorName.replace(' ', '_');
        final String reportFilename = "ReportDataAggregationProcess" + "-" + connector + "-" + user + "_" + dateFormat.format(new Date()) + ".log"; 

        final File reportFile = new File(FileNames.getDailyLogDir(), reportFilename);
        // The file is written as UTF-8, with one line per collected message, and
        // try-with-resources closes the writer.
        try (PrintWriter out = new PrintWriter(reportFile, "UTF-8")) {
            for (String s : logMessages) {
                out.println(s);
            }
            out.flush();
        } catch (IOException e) {
            trackLogger.info("failed: writing log file {}", e, reportFilename);
        }

        // The file name is returned even when writing failed, so the file may be missing or
        // incomplete.
        return reportFilename;

    }

    /**
     * Specifies the interval an asynchronous process wants to lease this server
     * thread from DS for processing
     */
    @Override
    public long getPreferredLeaseInterval() {
        return (-1);
    }

    /**
     * Requests the priority of this process
     */
    @Override
    public int getProcessPriority() {
        return (1);
    }

    /**
     * Sets the priority of this process; ignored here
     */
    @Override
    public void setProcessPriority(int processPriority) {}

    /**
     * This method is used by the application developer for implementing its tasks
     */
    @Override
    public void runMe(boolean mustRegisterThread) {
        trackLogger.debug("Trigger report data aggregration of connector '{}'", connectorName);
        String login = getIoletSession().getLogin();
        logMessages.add("Data aggregation of reporting connector " + connectorName + ", user " + login + " authenticated for this process.");
        // A value that does not parse is left out of the map entirely, so its get() returns null
        // and the run ends without a request. A missing value gets its default instead.
        Map<String, Integer> aggregationParams = parseIntegers();
        Integer dayOffsetObj = aggregationParams.get(EXTRA_PARAM_DAY_OFFSET);
        Integer startHourObj = aggregationParams.get(EXTRA_PARAM_START_HOUR);
        Integer durationObj = aggregationParams.get(EXTRA_PARAM_DURATION);
        if (dayOffsetObj == null || startHourObj == null || durationObj == null) {
            return;
        }
        int dayOffset = dayOffsetObj.intValue();
        int startHour = startHourObj.intValue();
        int duration = durationObj.intValue();
        // Accepts only windows starting today or earlier, with startHour between 0 and 23 and a
        // positive duration. Any other combination ends the run with no request and no log
        // message.
        if (dayOffset <= 0 && startHour >= 0 && startHour <= 23 && duration > 0) {
            // The calendar starts at the current time. Only the day and the hour are changed, so
            // minutes, seconds and milliseconds keep their current values. With the defaults -1, 0
            // and 24, the window runs from yesterday at hour 0, at the current minute, to 24 hours
            // later.
            Calendar startDate = new GregorianCalendar();
            startDate.add(Calendar.DATE, dayOffset);
            startDate.set(Calendar.HOUR_OF_DAY, startHour);
            Calendar endDate = new GregorianCalendar();
            // The end is copied from the start's milliseconds so that adding the duration leaves
            // startDate unchanged.
            endDate.setTimeInMillis(startDate.getTimeInMillis());
            endDate.add(Calendar.HOUR_OF_DAY, duration);

            IoletSession session = getIoletSession();
            // The connector configuration is taken from the shared data store, not held by this
            // process.
            DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
            ReportConnectors connectors = dataStore.get(ReportConnectors.class);
            ConnectorData connector = connectors.getConnector(connectorName);
            // getConnector returns null if the named connector is not active; nothing is sent then.
            if (connector == null) {
                logMessages.add("Reporting connector " + connectorName + " is not active.");
                return;
            }
            String servletUrl = connector.getServletUrlConsolidation();
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IREP, "TriggerSimpleAggregation", servletUrl);
            // The helper writes both calendars into the request; their format is set there.
            ReportConnectorHelper.getInstance().putStartAndEndDateIntoIoletRequest(startDate, endDate, request);
            // getExtraParameters is not null here, because parseIntegers replaced a null map with
            // an empty one. The flag is sent as the literal "true" or "false".
            boolean deletionValue = StringUtils.isPositive(getExtraParameters().get(EXTRA_PARAM_DELETION));
            request.setParameter("deletion", Boolean.toString(deletionValue));
            try {
                IoletResponse response = session.handleRequest(request);
                // The response value is cast to Integer; any other type throws ClassCastException,
                // which the general catch below handles.
                int returnValue = ((Integer) response.getValue()).intValue();
                String msg = null;
                // Codes 2 to 5 have fixed messages, and every other code is logged with its
                // number.
                switch (returnValue) {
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
                        msg = "Unknown return code from tracking recorder, code=" + returnValue;
                        break;
                }
                logMessages.add(msg);
            } catch (RemoteExecutionException ex) {
                // For remote failures only the cause goes into the job log, with no trackLogger
                // entry. The general branch below records both.
                logMessages.add("Unexpected exception. See rde.log for details." + ex.getCause());
            } catch (Exception e) {
                logMessages.add("Unexpected exception. See rde.log for details." + e);
                trackLogger.info("Unexpected Exception while triggering the report data aggregation", e);
            }
        }
    }

    /**
     * Checks each name in EXTRA_PARAMS in order. A missing value gets its default and a log line;
     * a value that does not parse gets only a log line. Example: dayOffset "x" with no startHour
     * or duration gives {startHour=0, duration=24}.
     */
    private Map<String, Integer> parseIntegers() {
        // Replacing a null map with an empty one lets later code, including runMe's deletion
        // lookup, read parameters without a null check.
        if (getExtraParameters() == null) {
            setExtraParameters(new HashMap<>());
        }
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (int i = 0; i < EXTRA_PARAMS.length; i++) {
            String intString = getExtraParameters().get(EXTRA_PARAMS[i]);
            if (intString != null) {
                try {
                    final int value = Integer.parseInt(intString);
                    Integer valueObj = value;
                    result.put(EXTRA_PARAMS[i], valueObj);
                } catch (NumberFormatException e) {
                    String s = "Invalid value of parameter " + EXTRA_PARAMS[i] + ", value=" + intString;
                    logMessages.add(s);
                    e.printStackTrace(Console.ignore);
                }
            } else {
                result.put(EXTRA_PARAMS[i], EXTRA_PARAM_DEFAULTS[i]);
                String s = "No value of parameter " + EXTRA_PARAMS[i] + " found, using default value: " + EXTRA_PARAM_DEFAULTS[i];
                logMessages.add(s);
            }
        }
        return result;
    }

    /**
     * This method is called by a scheduled asynchronous process
     */
    @Override
    public void run() {
        runMe(true);
    }

    /**
     * Sets the termination priority; ignored by this process
     */
    @Override
    public void setTerminationPriority(int priority) {
    }

    /**
     * This method declares the termination priority of the process
     */
    @Override
    public int getTerminationPriority() {
        // Because the termination priority is MIN_VALUE, compareTo against any other asynchronous
        // process returns 0 or 1.
        return Integer.MIN_VALUE;
    }

    /**
     * Compares by process priority against project export processes and by
     * termination priority against other asynchronous processes; returns -1
     * for any other object
     */
    @Override
    public int compareTo(Object o) {
        int compValue = -1;
        if (o instanceof ProjectExportProcess) {
            ProjectExportProcess process = (ProjectExportProcess) o;
            // Example: a project export process with priority 3 against this process's fixed 1
            // gives -2.
            compValue = getProcessPriority() - process.getProcessPriority();
        } else if (o instanceof IAsynchronousProcess) {
            IAsynchronousProcess process = (IAsynchronousProcess) o;
            // The priorities are compared without subtracting, so MIN_VALUE cannot overflow.
            compValue = Integer.compare(process.getTerminationPriority(), getTerminationPriority());
        }
        return (compValue);
    }

    /**
     * This method defines the additional parameters attached to the job that will be used to set the parameters of the
     * method <code>setExtraParameters</code>.
     *
     * @return additional customer job parameters
     */
    @Override
    public String[][] getJobSelectAdditionalParameters() {
        // The first four rows pair "call.parameters" with each parameter name. The remaining rows
        // pair each name with its default as a string, and the numbers match EXTRA_PARAM_DEFAULTS.
        // Deletion's "false" default exists only in this table.
        String[][] result = {
                // internal selected fields, corresponding params:
                { "call.parameters", EXTRA_PARAM_DAY_OFFSET }, { "call.parameters", EXTRA_PARAM_START_HOUR },
                { "call.parameters", EXTRA_PARAM_DURATION }, { "call.parameters", EXTRA_PARAM_DELETION },

                { EXTRA_PARAM_DAY_OFFSET, Integer.toString(DEFAULT_OFFSET) }, { EXTRA_PARAM_START_HOUR, Integer.toString(DEFAULT_START_HOUR) },
                { EXTRA_PARAM_DURATION, Integer.toString(DEFAULT_DURATION) },
                
                { EXTRA_PARAM_DELETION, "false" }, };
        return result;
    }

    /**
     * Returns a ValueChoiceProvider that is used to modify and extend the additional parameters of the job edit dialog.
     *
     * @return the value choice provider.
     */
    @Override
    public ValueChoiceProvider getValueChoiceProvider() {
        return new ReportDataValueChoiceProvider();
    }

    @Override
    public boolean authenticate() {
        boolean result;
        // An anonymous or empty login skips super.authenticate. The session gets a replicated copy
        // of the server's anonymous user, and authentication always succeeds.
        if ("anonymous".equals(getLogin()) || StringUtils.isEmptyString(getLogin())) {
            final ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
            final User user = DBReplicationVisitor.defaultReplicate(serverInfo.getAnonymousUser());
            getIoletSession().setSessionUserData(new SessionFixUserData(user, null));
            result = true;
        } else {
            result = super.authenticate();
        }
        return result;
    }

    @RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class ReportDataValueChoiceProvider extends ValueChoiceProvider {

        private static final long serialVersionUID = 8416388571128074240L;

        @Override
        public String[][] getChoiceList(WebletSession session, DSWebletRequest request, String valueField, Attribute itemAttr) throws Exception {
            // Only startHour gets choices: 24 rows of one column each, "0" to "23", the same range
            // runMe accepts. Every other field gets EMPTY_D_ARRAY.
            String[][] ret = EMPTY_D_ARRAY;
            if (EXTRA_PARAM_START_HOUR.equals(valueField)) {
                ret = new String[24][1];
                for (int i = 0; i < 24; i++) {
                    ret[i][0] = Integer.toString(i);
                }
            }
            return ret;
        }

        @Override
        public String[] getLocalizedHeaders(WebletSession session, String valueField) {
            CisResourceBundle rsrc = session.getResourceBundle();
            String[] ret = EMPTY_ARRAY;
            // The single header matches the one column of the start-hour choice list; other fields
            // get EMPTY_ARRAY.
            if (EXTRA_PARAM_START_HOUR.equals(valueField)) {
                ret = new String[1];
                ret[0] = rsrc.get("hdrReportDataStartTime");
            }
            return ret;
        }

        @Override
        public String getParameterNameHelpID() {
            return "PT0011NH";
        }

        @Override
        public String getParameterValueHelpID() {
            return "PT0011VH";
        }

    }

}
