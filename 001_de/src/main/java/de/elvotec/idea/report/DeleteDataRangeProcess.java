/*
 * Runs a scheduled, authenticated job that asks a reporting connector to delete tracked data
 * between two times given as extra parameters. runMe parses both parameters, looks up the active
 * connector, sends a TriggerSimpleDeletion request to its consolidation servlet URL and turns the
 * numeric reply into a message. Every step adds to logMessages, which writeReport later writes to
 * a file in the daily log directory, so writeReport only has content after runMe has run. run
 * calls runMe, and compareTo orders this job against other processes by priority.
 */
package de.elvotec.idea.report;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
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

@RevisionInfo(revision = "$Revision: $", name = "$Name: 16.0.0.687_201612052302 $")
public class DeleteDataRangeProcess extends AuthenticatedSchedulable
{
      private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRACK);

      /**
       * Names of the extra parameters that carry the range start and stop; parseLongs reads
       * exactly these two.
       */
      private static final String EXTRA_PARAM_RANGE_START = "range_data_date_start";
      private static final String EXTRA_PARAM_RANGE_STOP = "range_data_date_stop";
      private static final String[] EXTRA_PARAMS = { EXTRA_PARAM_RANGE_START,
                  EXTRA_PARAM_RANGE_STOP };
      
      private String connectorName;
      /**
       * Collected by runMe and parseLongs, and written out by writeReport; the list is never
       * cleared here.
       */
      private final List<String> logMessages = new LinkedList<String>();

      public void init()
      {
            // nothing to do here
      }

      @Override
      public String getTaskQueue()
      {
            return "Delete Data Range Process";
      }

      public void setConnectorName(String connectorName)
      {
            this.connectorName = connectorName;
      }

      public String getConnectorName()
      {
            return connectorName;
      }

      @Override
      public String writeReport()
      {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

            String user = getIoletSession().getLogin();
            // Spaces in the connector name become underscores, so connector "A B" gives a file
            // name starting with DeleteDataRangeProcess-A_B- followed by the login, an underscore,
            // a yyyyMMdd_HHmmss timestamp and .log.
            String connector = connectorName.replace(' ', '_');
            String reportFilename = "DeleteDataRangeProcess-" + connector + "-" + user + "_" + dateFormat.format(new Date()) + ".log";
            File reportFile = new File(FileNames.getDailyLogDir(), reportFilename);
            try
            {
                  PrintWriter out = new PrintWriter(reportFile, "UTF-8");
                  for (String s : logMessages)
                  {
                        out.println(s);
                  }
                  out.flush();
                  out.close();                  
            }
            catch (IOException e)
            {
                  // A failed write is only logged, and the file name is still returned.
                  logger.info("failed: writing log file {}", e, reportFilename);
            }            
            return reportFilename;
      }

      @Override
      public long getPreferredLeaseInterval()
      {
            return -1;
      }

      @Override
      public int getProcessPriority()
      {
            return 1;
      }

      @Override
      public void setProcessPriority(int processPriority)
      {
            // do nothing
      }

      @Override
      public void runMe(boolean mustRegisterThread)
      {
            logger.debug("Trigger delete data of connector '{}'", connectorName);
            String login = getIoletSession().getLogin();
            logMessages.add("Data deletion of range reporting connector " + connectorName+ ", user " + login + " authenticated for this Process.");
            // Holds an entry only for parameters that were present and parsed as a long.
            Map<String, Long> aggregationParams = parseLongs();
            Long startDayObj = aggregationParams.get(EXTRA_PARAM_RANGE_START);
            Long stopDayObj = aggregationParams.get(EXTRA_PARAM_RANGE_STOP);
            // A parameter that was missing or did not parse has no entry; the run then ends here
            // with a message in the report log.
            if (startDayObj == null || stopDayObj == null)
            {
                  logMessages.add("Missing or invalid range start or stop parameter, no data deletion triggered.");
                  return;
            }
            long startDay = startDayObj;
            long stopDay = stopDayObj;
            // Start and stop are milliseconds since the epoch, as they go into
            // Calendar.setTimeInMillis, and are compared with the current time in the same unit.
            long currentDay = (new Date()).getTime();

            // Only a start before now triggers deletion; a start at or after the current time ends
            // the run with no further message. The stop value is not compared with anything.
            if (startDay<currentDay)
            {
            	Calendar startDate = new GregorianCalendar();
            	startDate.setTimeInMillis(startDay);
            	Calendar endDate = new GregorianCalendar();
            	endDate.setTimeInMillis(stopDay);
            	
	  			IoletSession session = getIoletSession();
	  			DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
	  			// The connector registry comes from the data store found through the startup
	  			// singleton.
	  			ReportConnectors reportConnectors = dataStore.get(ReportConnectors.class);
	  			// getConnector returns null if the named connector is not active; nothing is sent then.
	  			ConnectorData connector = reportConnectors.getConnector(connectorName);
	  			if (connector == null)
	  			{
	  				logMessages.add("Reporting connector " + connectorName + " is not active.");
	  				return;
	  			}
	  			String servletUrl = connector.getServletUrlConsolidation();
	  			// Sent to the consolidation URL, which equals the connector's servlet URL when no
	  			// separate consolidation URL is configured.
	  			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IREP, "TriggerSimpleDeletion", servletUrl);
	  			ReportConnectorHelper.getInstance().putStartAndEndDateIntoIoletRequest(startDate, endDate, request);
	  			try
	  			{
	  				IoletResponse response = session.handleRequest(request);
					// The reply value is cast to Integer, so a reply of any other type throws and
					// ends in the catch below.
					int returnValue = (Integer)response.getValue();
					String msg;
					// Codes 2, 3 and 4 each have their own message; any other code is logged with
					// its number.
					switch (returnValue)
					{
						case 2:
							msg = "delete data start was succesful.";
							break;
						case 3:
							msg = "An exception occured while starting the data aggregation.";
							break;
						case 4:
							msg = "Unexpected return code from tracking recorder.";
							break;
						default:
							msg = "Unknown return code from tracking recorder, code=" + returnValue;
							break;
					}
					logMessages.add(msg);
				}
	  			catch (Exception e)
	  			{
	  				// Any failure during the request or reply handling gets a short entry in the
	  				// report, and the exception itself goes to the log.
	  				logMessages.add("Unexpected exception. See rde.log for details.");
	  				logger.info("Unexpected Exception while triggering the report data aggregation", e);
				}
            }
      }

      /**
       * Creates an empty parameter map first when none is set, so a job without extra parameters
       * ends with an empty result. A value such as "abc" adds a message and no entry, and a
       * missing parameter adds neither.
       */
      private Map<String, Long> parseLongs()
      {
            if (getExtraParameters() == null)
            {
                  setExtraParameters(new HashMap<String, String>());
            }
            Map<String, Long> result = new HashMap<String, Long>();
            for (String paramName : EXTRA_PARAMS)
            {
                  String longString = getExtraParameters().get(paramName);
                  if (longString != null)
                  {
                        try
                        {
                              long value = Long.parseLong(longString);
                              Long boxedValue = value;
                              result.put(paramName, boxedValue);
                        }
                        catch (NumberFormatException e)
                        {
                              String s = "Invalid value of parameter " + paramName + ", value=" + longString;
                              logMessages.add(s);
                              e.printStackTrace(Console.ignore);                              
                        }
                  }
            }
            return result;
      }

      @Override
      public void run()
      {
            // The scheduler entry point runs the job with mustRegisterThread set to true.
            runMe(true);
      }

      @Override
      public void setTerminationPriority(int priority)
      {
            // do nothing
      }

      @Override
      public int getTerminationPriority()
      {
            // The lowest int value, so compareTo against another process with any higher
            // termination priority returns a positive number.
            return Integer.MIN_VALUE;
      }

      @Override
      public int compareTo(Object o)
      {
            // Any object that is neither kind compares as -1. Against a ProjectExportProcess the
            // result is this job's priority of 1 minus the other's; against another
            // IAsynchronousProcess the termination priorities are compared with the other's first,
            // so another process at 0 gives Integer.compare(0, Integer.MIN_VALUE), which is 1.
            int compValue = -1;
            if (o instanceof ProjectExportProcess)
            {
                  ProjectExportProcess process = (ProjectExportProcess) o;
                  compValue = getProcessPriority() - process.getProcessPriority();
            }
            else if (o instanceof IAsynchronousProcess)
            {
                  IAsynchronousProcess process = (IAsynchronousProcess) o;
                  compValue = Integer.compare(process.getTerminationPriority(), getTerminationPriority());
            }

            return compValue;
      }

      @Override
      public String[][] getJobSelectAdditionalParameters()
      {
            // The first two rows pair call.parameters with each range parameter name, and the last
            // two give each range parameter a value of "0".
            String[][] result = new String[][] {
                        { "call.parameters", EXTRA_PARAM_RANGE_START },
                        { "call.parameters", EXTRA_PARAM_RANGE_STOP },
                        { EXTRA_PARAM_RANGE_START, "0" }, { EXTRA_PARAM_RANGE_STOP, "0" } };
            return result;
      }

      @Override
      public ValueChoiceProvider getValueChoiceProvider()
      {
            return null;
      }
}
