/*
 * Holds the key names, request parameter names and aggregation status codes used around connector
 * data.
 */
package de.elvotec.idea.report;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants used in various connector-data related classes.
 */
@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ReportingConstants {

    /**
     * Key of the connector data.
     */
    public static final String CONNECTOR_DATA = "connector_data";

    /**
     * Has the same value "browser_data" as ReportConnectorConstants.BROWSER_DATA.
     */
    public static final String BROWSER_DATA = "browser_data";

    /**
     * Request parameter names. The report name and database type values equal REPORT_NAME and
     * DATABASE_TYPE in ReportConnectorConstants.
     */
    public static final String PARAM_START_DATE = "startDate";
    public static final String PARAM_END_DATE = "endDate";
    public static final String REQUEST_REPORT_NAME = "reportName";
    public static final String REQUEST_DATABASE_TYPE = "databaseType";
    /**
     * Status codes 1 to 7 are distinct, so a new status needs an unused number.
     */
    public static final int SC_AGGREGATION_OK = 1;
    public static final int SC_AGGREGATION_STARTING_SUCCESFUL = 2;
    public static final int SC_AGGREGATION_EXCEPTION = 3;
    public static final int SC_AGGREGATION_WRONG_RESPONSE_CODE = 4;
    public static final int SC_AGGREGATION_RUNNING = 5;
    public static final int SC_AGGREGATION_NOT_RUNNING = 6;
    public static final int SC_AGGREGATION_TASK_INTERRUPTED = 7;
}
