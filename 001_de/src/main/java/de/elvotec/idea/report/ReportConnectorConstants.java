/*
 * Holds the string and number constants of the report connector. These cover request parameter
 * names and servlet action codes sent to the report data servlet, session, file and element names,
 * and the keys of connector settings. It also holds the row tables that describe the connector's
 * configuration dialogs. Many constants are built by concatenation from private prefixes or reused
 * inside the dialog tables. Renaming one value changes every key, tab name or dialog row derived
 * from it. The dialog tables refer to each other only by name strings: a subdialogue or
 * dyndialogue row carries the name of another table in its valueScript column.
 */
package de.elvotec.idea.report;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

/**
 * Provide constants for the ReportConnector Weblet and related classes.
 */
@RevisionInfo(revision = "$Revision: 1.39 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ReportConnectorConstants {

    /**
     * Action names as strings, apart from the numeric SERVLET_ACTION_ codes below.
     * ACTION_RECEIVE_ACKNOWLEDGE has the same value as PLACEHOLDER_MODE_ACKNOWLEDGE.
     */
    public static final String ACTION_RECEIVE_BROWSER_DATA = "browserdata";
    public static final String ACTION_RECEIVE_ACKNOWLEDGE = "acknowledge";
    public static final String CONNECTOR_ONS_KEY = "reporting:connector-data";
    public static final String ROOT_ATTR_NAME = "reporting-connectors";
    /**
     * Holds ROOT_ATTR_NAME's text followed by "-RDEMASTER", written as a literal rather than
     * derived. If the root name changes, this value must be edited too.
     */
    public static final String CONNECTOR_DB_BIND_NAME = "reporting-connectors-RDEMASTER";

    /**
     * Action codes passed to the report data servlet.
     */
    public static final int SERVLET_ACTION_ACKNOWLEDGE = 1;
    /**
     * The seven action codes run from 1 to 7 with no duplicates. A new code needs an unused number
     * so the servlet can still tell the actions apart.
     */
    public static final int SERVLET_ACTION_STORE_REQUEST_DATA = 2;
    public static final int SERVLET_ACTION_STORE_BROWSER_DATA = 3;
    public static final int SERVLET_ACTION_SIMPLE_AGGREGATION = 4;
    public static final int SERVLET_ACTION_GET_COMPRESSED_DATA_INFO = 5;
    public static final int SERVLET_ACTION_GET_RUNNING_STATUS = 6;
    public static final int SERVLET_ACTION_CANCEL_AGGREGATION = 7; 

    //  The following parameter constants are passed to the report data servlet
    public static final String PARAM_BROWSER_DATA_JS = "txBrowserDataJsRCW";
    /**
     * Most servlet parameter names start with "rde". Later names such as reportAliasName,
     * dataReport and outputFormat do not.
     */
    public static final String PARAM_REQUEST_DATA = "rdeRequestdata";
    public static final String PARAM_SID = "rdeSID";
    public static final String PARAM_ACTION = "rdeAction";
    public static final String PARAM_LS_URL = "rdeLSUrl";
    public static final String PARAM_BROWSER_PIXEL = "rdeBrowserPixel";
    public static final String PARAM_BROWSER_DATA = "rdeBrowserData";
    public static final String PARAM_START_TIME = "rdeStartTime";
    public static final String PARAM_END_TIME = "rdeEndTime";
    public static final String PARAM_REQUEST_NO = "rdeRequestNo";
    public static final String PARAM_JAVASCRIPT = "rdeReportingJs";
    public static final String PARAM_ACK_PIXEL = "rdeAckPixel";
    public static final String PARAM_SITE = "rdeSite";
    public static final String PARAM_CURRENT_REPORT_VALUE = "rdeCurrentReportValue";
    public static final String PARAM_CURRENT_REPORT_DESCRIPTION = "rdeCurrentReportDescription";
    public static final String PARAM_TEST_RESULT_MAX_ROWS = "rdeReportTestResultMaxRows";
    public static final String PARAM_REPORT_ALIAS_NAME = "reportAliasName";
    public static final String PARAM_DATA_REPORT = "dataReport";
    /**
     * Axis mapping keys kept among the servlet parameters; they have no "rde" prefix.
     */
    public static final String DATA_MAPPING_X = "datamapping-x";
    public static final String DATA_MAPPING_Y = "datamapping-y";
    public static final String PARAM_DATA_CONTENT = "dataContent";
    public static final String PARAM_DATA_CONTENT_PROJECT = "dataContentProject";
    public static final String PARAM_HANDLE_REPORT_CACHING = "handleReportCaching";
    public static final String PARAM_CACHING_TIME = "cachingTime";
    public static final String PARAM_REPORT_CONTENT_CONSTRAINT = "reportContentConstraint";
    public static final String PARAM_REPORT_CREATION_MODE = "reportCreationMode"; 
    /**
     * Has the same value "rdbConnector" as RDB_CONNECTOR further down, so the request parameter
     * and the dialog key are the same string.
     */
    public static final String PARAM_RDB_CONNECTOR = "rdbConnector";  
    /**
     * The string built here is "##rdeReporting-param:datasourceDocument". The private prefix ahead
     * of it is not visible outside this class.
     */
    public static final String PARAM_OUTPUT_FORMAT = "outputFormat";
    /**
     * The iolet request parameter prefix.
     */
    private static final String IOLET_REQUEST_PARAM_PREFIX = "##rdeReporting-param:";
    /**
     * The DataSource-Element parameter to be transfered.
     */
    public static final String PARAM_DATASOURCE_ELEMENT = IOLET_REQUEST_PARAM_PREFIX + "datasourceDocument";

    /*
     * The name of the internal, auto generated connector.
     */
    public static final String INTERNAL_CONNECTOR_NAME = "__##DS_interal_reporting_connector__##";

    /**
     * Expando attribute prefix.
     */
    private static final String ATTR_RDE_REPORTING_PREFIX = "rdeReporting";

    /**
     * Builds to "rdeReporting.contentCategory". A dot separates it from the prefix, unlike
     * BROWSER_DATA_PARAM_PREFIX, which uses a hyphen.
     */
    public static final String ATTR_RDE_REPORTING_CONTENT_CATEGORY = ATTR_RDE_REPORTING_PREFIX + ".contentCategory";
    /**
     * Parameter prefix used to pass browser data.
     */
    public static final String BROWSER_DATA_PARAM_PREFIX = "rdeReporting-";
    /**
     * Query prefix for sending request data to the servlet; the request data follow it.
     */
    public static final String SEND_REQUEST_DATA_CONTENT = "rdeAction=" +
            ReportConnectorConstants.SERVLET_ACTION_STORE_REQUEST_DATA + "&" +
            ReportConnectorConstants.PARAM_REQUEST_DATA + "=";
    /**
     * The query prefix above concatenates to "rdeAction=2&rdeRequestdata=". Its "rdeAction" is a
     * literal that matches PARAM_ACTION, so both must change together. The int limit on this line
     * has no counting logic in this class.
     */
    public static final int MAX_BROWSER_DATA_ATTEMPTS = 10;

    /**
     * Opening and closing tags of one browser-data element. The two must be used as a pair.
     */
    public static final String BROWSER_DATA_TAG = "<browser-data>";
    public static final String BROWSER_DATA_CLOSING_TAG = "</browser-data>";

    /**
     * Row type codes 1 to 3 are distinct, one each for request, content and attribute rows.
     */
    public static final int ROW_TYPE_REQUEST = 1;
    public static final int ROW_TYPE_CONTENT = 2;
    public static final int ROW_TYPE_ATTRIBUTE = 3;


    /**
     * Start of the time table.
     */
    public static final String TIME_TABLE_START = "2006-01-01";

    /**
     * The time table start above is an ISO date in yyyy-MM-dd form. This directory name is the
     * base where the two file names below are looked for.
     */
    public static final String REPORTING_DIRECTORY = "reporting";
    /**
     * File names in the reporting directory.
     */
    public static final String ONLINE_REPORTS_XML = "online-reports.xml";
    /**
     * Properties file name next to online-reports.xml in the reporting directory.
     */
    public static final String REPORT_NAMES_PROPERTIES = "report_names.properties";
    /**
     * Element names in online-reports.xml
     */
    public static final String REPORT_CONTENT_NAMES = "report-content-names";
    /**
     * REPORT_CONTENT_NAMES names the container element and REPORT_CONTENT its entries. NAME has
     * the same value "name" as TRACK_MODE_NAME.
     */
    public static final String REPORT_CONTENT = "report-content";
    public static final String NAME = "name";

    /**
     * Name of a session parameter used to indicate that the browser data have already been requested.
     */
    public static final String SESSION_BROWSER_DATA_SENT = "rdeReport-browserDataSent";
    /**
     * Name of a session parameter used to store the response of the RDB iolet.
     */
    public static final String SESSION_RDB_IOLET_RESPONSE = "rdeReport-rdbIoletResponse";

    /**
     * Private base of the TAB_ group names. For example, TAB_COMMON becomes
     * "report-connector-tab_common".
     */
    private static final String REPORT_CONNECTOR_PREFIX = "report-connector";

    /**
     * Setting keys also used as objectKey values in the dialog tables.
     */
    public static final String DESCRIPTION = "description";
    public static final String ACTIVE = "active";

    /**
     * Key of the servlet URL field on the report data servlet tab.
     */
    public static final String REPORT_DATA_SERVLET_URL = "ReportDataServletUrl";

    /**
     * Pixel name keys. Both appear as cis-text rows, BROWSER_PIXEL_NAME in the browser data
     * subdialog and ACK_PIXEL_NAME in the connector dialogs.
     */
    public static final String BROWSER_PIXEL_NAME = "browser_pixel_name";
    public static final String ACK_PIXEL_NAME = "ack_pixel_name";

    /**
     * Keys of the common and data configuration settings, each used as a row key in the connector
     * dialog tables.
     */
    public static final String PROJECTS = "projects";
    public static final String DO_ACKNOWLEDGE = "do_acknowledge";
    public static final String REPORT_BROWSER_DATA = "report_browser_data";
    public static final String BROWSER_DATA = "browser_data";
    public static final String SITE = "site";
    public static final String DATA_AGGREGATION = "data_aggregation";
    public static final String SERVER_URL = "server_url";
    /**
     * Keys of the aggregation date range. Each date has a read-only text row and a select button
     * in DIALOG_DEF_DATA_AGGREGATION.
     */
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";

    /**
     * Start and end of the range split into year, month, day and hour keys.
     */
    public static final String START_YEAR = "start_year";
    public static final String START_MONTH = "start_month";
    public static final String START_DAY = "start_day";
    public static final String START_HOUR = "start_hour";
    public static final String END_YEAR = "end_year";
    public static final String END_MONTH = "end_month";
    public static final String END_DAY = "end_day";
    public static final String END_HOUR = "end_hour";

    /**
     * FIRST_REFERER and ALL_REFERERS are the two values that REFERER_MODE can take. They appear in
     * the arguments column of the two cis-option rows keyed by REFERER_MODE.
     */
    public static final String FIRST_REFERER = "first_referer";
    public static final String ALL_REFERERS = "all_referers";
    public static final String REFERER_MODE = "referer_mode";

    /**
     * Keys of the recorded request properties. Each is shown as a checkbox defaulting to "false"
     * in the connector dialogs, except that the standard dialog leaves out LOGIN and
     * USER_LANGUAGE.
     */
    public static final String LOGIN = "login";
    public static final String USER_LANGUAGE = "user-language";
    public static final String USER_COUNTRY = "user-country";
    public static final String HOST_IP = "host-ip";
    public static final String CONTENT_CATEGORY = "content-category";
    public static final String JS_ENABLED = "javascript-enabled";
    /**
     * User and content attribute keys. Each pairs a list key with a key for one entry in it.
     */
    public static final String USER_ATTRIBUTES = "user_attributes";
    public static final String USER_ATTRIBUTE_ENTRY = "user_attribute_entry";
    public static final String CONTENT_ATTRIUTES = "content_attributes";
    public static final String CONTENT_ATTRIBUTE_ENTRY = "content_attribute_entry";

    /**
     * ATTRIBUTES keys the dyndialogue row, which points at DIALOG_DEF_NAME_ATTRIBUTES.
     * ATTRIBUTE_SOURCE and ATTRIBUTE_ENTRY key the rows of DIALOG_DEF_ATTRIBUTES.
     */
    public static final String ALL_USER_ATTRIBUTES = "all_user_attributes";
    public static final String ALL_CONTENT_ATTRIBUTES = "all_content_attributes";
    public static final String ATTRIBUTES = "attributes";
    public static final String ATTRIBUTE_ENTRY = "attribute_entry";
    public static final String ATTRIBUTE_SOURCE = "attribute_source";

    // IOLET Parameter
    public static final String TRACK_CLIENT_OS = "track_client_os";
    /**
     * The eight TRACK_ keys are listed in BROWSER_DATA_SECTIONS in the same order as the checkbox
     * rows of DIALOG_DEF_BROWSER_DATA. Adding a section means updating both.
     */
    public static final String TRACK_SCREEN_RESOLUTION = "track_screen_resolution";
    public static final String TRACK_COLOURS = "track_colours";
    public static final String TRACK_BROWSER_LANGUAGE = "track_browser_language";
    public static final String TRACK_ACTIVEX_ENABLED = "track_active-x_enabled";
    public static final String TRACK_COOKIES_ENABLED = "track_cookies_enabled";
    public static final String TRACK_JAVA_ENABLED = "track_java_enabled";
    public static final String TRACK_BROWSER_PLUGINS = "track_browser_plugins";
    /**
     * Keys of the online reports tab. REPORT_NAME and DATABASE_TYPE have the same values as the
     * request names in ReportingConstants.
     */
    public static final String RDB_CONNECTOR = "rdbConnector";
    public static final String USER_DEFINED_REPORTS = "userDefinedReports";

    public static final String REPORT_NAME = "reportName";
    public static final String REPORT_VALUE = "reportValue";
    public static final String DATABASE_TYPE = "databaseType";

    // String array containing all sections of javascript browser data tracking.
    public static final String[] BROWSER_DATA_SECTIONS = new String[]{ReportConnectorConstants.TRACK_CLIENT_OS,
            ReportConnectorConstants.TRACK_SCREEN_RESOLUTION,
            ReportConnectorConstants.TRACK_COLOURS,
            ReportConnectorConstants.TRACK_BROWSER_LANGUAGE,
            ReportConnectorConstants.TRACK_ACTIVEX_ENABLED,
            ReportConnectorConstants.TRACK_COOKIES_ENABLED,
            ReportConnectorConstants.TRACK_JAVA_ENABLED,
            ReportConnectorConstants.TRACK_BROWSER_PLUGINS};

    /*
     * BROWSERDATA
     */

    /**
     * Placeholder mode for the browser data pixel.
     */
    public static final String PLACEHOLDER_MODE_BROWSER = "browser";

    /**
     * Placeholder mode for the acknowledge pixel.
     */
    public static final String PLACEHOLDER_MODE_ACKNOWLEDGE = "acknowledge";

    /**
     * TRACK_MODE_ATTRIBUTES has the same value as ATTRIBUTES.
     */
    public static final String TRACK_MODE_NONE = "none";
    public static final String TRACK_MODE_NAME = "name";
    public static final String TRACK_MODE_STRUCTURE = "structure";
    public static final String TRACK_MODE_ATTRIBUTES = "attributes";
    /**
     * Repeats the four track modes as literals in the same order as the TRACK_MODE_ constants, so
     * index 0 is "none" and index 3 is "attributes". A change to a mode value has to be made in
     * both places.
     */
    public static final String[] INTERNAL_TRACK_MODES = {
            "none",
            "name",
            "structure",
            "attributes",
    };

    /**
     * Name of the XML file holding the JavaScript fragments for browser data collection.
     */
    public static final String BROWSER_DATA_JS_FRAGMENTS_FILE = "browser_data_js_fragments.xml";
    /**
     * <p>
     * Namespace prefix for the JavaScript templates.
     */
    public static final String JS_FRAGMENTS_NS_PREFIX = "rde-rd:";
    /**
     * All six tab names share the "report-connector-" start. The last column of each dialog row
     * holds one of them to place the row on a tab.
     */
    public static final String TAB_COMMON = REPORT_CONNECTOR_PREFIX + "-tab_common";
    public static final String TAB_BROWSER_DATA = REPORT_CONNECTOR_PREFIX + "-tab_browserdata";
    public static final String TAB_REPORT_DATA_SERVLET = REPORT_CONNECTOR_PREFIX + "-tab_report_data_servlet";
    public static final String TAB_DATA_CONFIG = REPORT_CONNECTOR_PREFIX + "-tab_data_config";
    public static final String TAB_DATA_AGGREGATION = REPORT_CONNECTOR_PREFIX + "-tab_data_aggregation";
    public static final String TAB_ONLINE_REPORTS = REPORT_CONNECTOR_PREFIX + "-tab_online_reports";

    /**
     * Name under which the table below can be referenced. DIALOG_DEF_ATTRIBUTES_DYNDIALOG and both
     * connector dialogs put it in the valueScript column of their ATTRIBUTES row.
     */
    public static final String DIALOG_DEF_NAME_ATTRIBUTES = "attributes-dyndialog";
    /**
     * The four ATTRIBUTE_SOURCE rows share one select box; each adds one option whose value and
     * label are the same AttributeConstants source. The final row is a free-text entry field.
     */
    public static final String[][] DIALOG_DEF_ATTRIBUTES = new String[][]{
            // objectKey, methodName, componentType, displayType, arguments, valueScript, groupName
            new String[]{ATTRIBUTE_SOURCE, null, "cis-selectbox", "display-ever", AttributeConstants.SOURCE_REQUEST, AttributeConstants.SOURCE_REQUEST, TAB_DATA_CONFIG},
            new String[]{ATTRIBUTE_SOURCE, null, "cis-selectbox", "display-ever", AttributeConstants.SOURCE_USER, AttributeConstants.SOURCE_USER, TAB_DATA_CONFIG},
            new String[]{ATTRIBUTE_SOURCE, null, "cis-selectbox", "display-ever", AttributeConstants.SOURCE_SESSION, AttributeConstants.SOURCE_SESSION, TAB_DATA_CONFIG},
            new String[]{ATTRIBUTE_SOURCE, null, "cis-selectbox", "display-ever", AttributeConstants.SOURCE_CONTENT, AttributeConstants.SOURCE_CONTENT, TAB_DATA_CONFIG},
            new String[]{ATTRIBUTE_ENTRY, null, "cis-text", "display-ever", null, null, TAB_DATA_CONFIG}
    };
    /**
     * One cis-dyndialogue row that embeds DIALOG_DEF_ATTRIBUTES by carrying its name in the
     * valueScript column.
     */
    public static final String[][] DIALOG_DEF_ATTRIBUTES_DYNDIALOG = new String[][]{
            new String[]{ATTRIBUTES, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_NAME_ATTRIBUTES, TAB_DATA_CONFIG}
    };

    /**
     * Referenced by the USER_DEFINED_REPORTS dyndialogue row in both connector dialogs.
     */
    public static final String DIALOG_DEF_NAME_USER_DEFINED_REPORTS = "userDefinedReports-dyndialog";
    /**
     * Each entry has a report name text field, a button calling doEditUserDefinedReport on the
     * same key with arguments "edit_filtered.content", and a description box.
     */
    public static final String[][] DIALOG_DEF_USER_DEFINED_REPORTS = new String[][]{
            // objectKey, methodName, componentType, displayType, arguments, valueScript, groupName
            new String[]{REPORT_NAME, null, "cis-text", "display-ever", null, null, TAB_ONLINE_REPORTS},
            new String[]{REPORT_NAME, "self::doEditUserDefinedReport", "cis-param-button", "display-ever", "edit_filtered.content", "EditUserDefinedReport", TAB_ONLINE_REPORTS},
            new String[]{DESCRIPTION, null, "cis-textbox", "display-ever", null, null, TAB_ONLINE_REPORTS}
    };


    /**
     * Referenced by the BROWSER_DATA subdialogue row of both connector dialogs.
     */
    public static final String DIALOG_DEF_NAME_BROWSER_DATA = "browser_data-subdialog";
    /**
     * A checkbox for REPORT_BROWSER_DATA, the pixel name, then the eight TRACK_ checkboxes, each
     * defaulting to "false". The checkboxes are placed between a fieldset row keyed by a label and
     * a fieldset row with a null key.
     */
    public static final String[][] DIALOG_DEF_BROWSER_DATA = new String[][]{
            // objectKey, methodName, componentType, displayType, arguments, valueScript, groupName
            new String[]{REPORT_BROWSER_DATA, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{BROWSER_PIXEL_NAME, null, "cis-text", "display-ever", null, null, TAB_DATA_CONFIG},
            new String[]{"lblBrowserDataJsSegments", null, "cis-fieldset", "display-ever", null, null, TAB_DATA_CONFIG},
            new String[]{TRACK_CLIENT_OS, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{TRACK_SCREEN_RESOLUTION, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{TRACK_COLOURS, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{TRACK_BROWSER_LANGUAGE, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{TRACK_ACTIVEX_ENABLED, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{TRACK_COOKIES_ENABLED, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{TRACK_JAVA_ENABLED, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{TRACK_BROWSER_PLUGINS, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{null, null, "cis-fieldset", "display-ever", null, null, TAB_DATA_CONFIG}
    };


    /**
     * Referenced by the DATA_AGGREGATION subdialogue row on the report data servlet tab.
     */
    public static final String DIALOG_DEF_NAME_DATA_AGGREGATION = "data_aggregation-subdialog";
    /**
     * START_DATE and END_DATE each get a read-only text row and a button. Both buttons call the
     * same doSelectDate method, so that method must tell the two apart by the row's key.
     */
    public static final String[][] DIALOG_DEF_DATA_AGGREGATION = new String[][]{
            // objectKey, methodName, componentType, displayType, arguments, valueScript, groupName
            new String[]{START_DATE, null, "cis-text", "display-readonly", null, null, TAB_REPORT_DATA_SERVLET},
            new String[]{START_DATE, "self::doSelectDate", "cis-param-button", "display-ever", "select", "Select", TAB_REPORT_DATA_SERVLET},
            new String[]{END_DATE, null, "cis-text", "display-readonly", null, null, TAB_REPORT_DATA_SERVLET},
            new String[]{END_DATE, "self::doSelectDate", "cis-param-button", "display-ever", "select", "Select", TAB_REPORT_DATA_SERVLET}
    };


    /**
     * Has the same value as DIALOG_DEF_NAME_REPORT_CONNECTOR_STANDARD, so the two variants cannot
     * be told apart by name. A caller chooses between them by picking the array.
     */
    public static final String DIALOG_DEF_NAME_REPORT_CONNECTOR_PERSONALIZATION = "report-connector-dialog";
    /**
     * Holds 29 rows, against 26 in the standard variant. The extra rows are the LOGIN and
     * USER_LANGUAGE checkboxes and the ATTRIBUTES dyndialogue. Here the closing null-key fieldset
     * comes before the BROWSER_DATA subdialogue. The five DATABASE_TYPE rows form one select box
     * whose first option has an empty value and label.
     */
    public static final String[][] DIALOG_DEF_REPORT_CONNECTOR_PERSONALIZATION = new String[][]{
            // objectKey, methodName, componentType, displayType, arguments, valueScript, groupName
            new String[]{DESCRIPTION, null, "cis-textbox", "display-ever", null, null, TAB_COMMON},
            new String[]{ACTIVE, null, "cis-checkbox", "display-ever", null, null, TAB_COMMON},
            new String[]{PROJECTS, null, "cis-optionlist", "display-ever", null, null, TAB_COMMON},
            new String[]{PROJECTS, "self::doSelectProjects", "cis-param-button", "display-ever", "select", "Select", TAB_COMMON},
            new String[]{DO_ACKNOWLEDGE, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{ACK_PIXEL_NAME, null, "cis-text", "display-ever", null, null, TAB_DATA_CONFIG},
            new String[]{SERVER_URL, null, "cis-text", "display-ever", null, null, TAB_DATA_CONFIG},
            new String[]{REFERER_MODE, null, "cis-option", "display-ever", FIRST_REFERER, "lblFirstReferer", TAB_DATA_CONFIG},
            new String[]{REFERER_MODE, null, "cis-option", "display-ever", ALL_REFERERS, "allReferers", TAB_DATA_CONFIG},
            new String[]{"lblrecordedProperties", null, "cis-fieldset", "display-ever", null, null, TAB_DATA_CONFIG},
            new String[]{HOST_IP, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{LOGIN, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{USER_LANGUAGE, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{CONTENT_CATEGORY, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{JS_ENABLED, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{SITE, null, "cis-text", "display-ever", null, null, TAB_DATA_CONFIG},
            new String[]{null, null, "cis-fieldset", "display-ever", null, null, TAB_DATA_CONFIG},
            new String[]{BROWSER_DATA, null, "cis-subdialogue", "display-ever", null, DIALOG_DEF_NAME_BROWSER_DATA, TAB_DATA_CONFIG},
            new String[]{ATTRIBUTES, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_NAME_ATTRIBUTES, TAB_DATA_CONFIG},
            // Online Reports Tab
            new String[]{RDB_CONNECTOR, null, "cis-text", "display-readonly", null, null, TAB_ONLINE_REPORTS},
            new String[]{RDB_CONNECTOR, "self::doSelectRdbConnector", "cis-param-button", "display-ever", "select", "Select", TAB_ONLINE_REPORTS},
            new String[]{DATABASE_TYPE, null, "cis-selectbox", "display-ever", "", "", TAB_ONLINE_REPORTS},
            new String[]{DATABASE_TYPE, null, "cis-selectbox", "display-ever", "db2", "optDB2", TAB_ONLINE_REPORTS},
            new String[]{DATABASE_TYPE, null, "cis-selectbox", "display-ever", "sqlserver", "optMSSQL", TAB_ONLINE_REPORTS},
            new String[]{DATABASE_TYPE, null, "cis-selectbox", "display-ever", "mysql", "optMySQL", TAB_ONLINE_REPORTS},
            new String[]{DATABASE_TYPE, null, "cis-selectbox", "display-ever", "oracle", "optOracle", TAB_ONLINE_REPORTS},
            new String[]{USER_DEFINED_REPORTS, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_NAME_USER_DEFINED_REPORTS, TAB_ONLINE_REPORTS},
            // Data Aggregation Tab
            new String[]{REPORT_DATA_SERVLET_URL, null, "cis-text", "display-ever", null, null, TAB_REPORT_DATA_SERVLET},
            new String[]{DATA_AGGREGATION, null, "cis-subdialogue", "display-ever", null, DIALOG_DEF_NAME_DATA_AGGREGATION, TAB_REPORT_DATA_SERVLET},
    };


    /**
     * Same name string as the personalization dialog above.
     */
    public static final String DIALOG_DEF_NAME_REPORT_CONNECTOR_STANDARD = "report-connector-dialog";
    /**
     * Same as the personalization table, minus the LOGIN and USER_LANGUAGE checkboxes and the
     * ATTRIBUTES dyndialogue. The BROWSER_DATA subdialogue sits before the closing null-key
     * fieldset instead of after it.
     */
    public static final String[][] DIALOG_DEF_REPORT_CONNECTOR_STANDARD = new String[][]{
            // objectKey, methodName, componentType, displayType, arguments, valueScript, groupName
            new String[]{DESCRIPTION, null, "cis-textbox", "display-ever", null, null, TAB_COMMON},
            new String[]{ACTIVE, null, "cis-checkbox", "display-ever", null, null, TAB_COMMON},
            new String[]{PROJECTS, null, "cis-optionlist", "display-ever", null, null, TAB_COMMON},
            new String[]{PROJECTS, "self::doSelectProjects", "cis-param-button", "display-ever", "select", "Select", TAB_COMMON},
            new String[]{DO_ACKNOWLEDGE, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{ACK_PIXEL_NAME, null, "cis-text", "display-ever", null, null, TAB_DATA_CONFIG},
            new String[]{SERVER_URL, null, "cis-text", "display-ever", null, null, TAB_DATA_CONFIG},
            new String[]{REFERER_MODE, null, "cis-option", "display-ever", FIRST_REFERER, "lblFirstReferer", TAB_DATA_CONFIG},
            new String[]{REFERER_MODE, null, "cis-option", "display-ever", ALL_REFERERS, "allReferers", TAB_DATA_CONFIG},
            new String[]{"lblrecordedProperties", null, "cis-fieldset", "display-ever", null, null, TAB_DATA_CONFIG},
            new String[]{HOST_IP, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{CONTENT_CATEGORY, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{JS_ENABLED, null, "cis-checkbox", "display-ever", "false", null, TAB_DATA_CONFIG},
            new String[]{SITE, null, "cis-text", "display-ever", null, null, TAB_DATA_CONFIG},
            new String[]{BROWSER_DATA, null, "cis-subdialogue", "display-ever", null, DIALOG_DEF_NAME_BROWSER_DATA, TAB_DATA_CONFIG},
            new String[]{null, null, "cis-fieldset", "display-ever", null, null, TAB_DATA_CONFIG},
            // Online Reports Tab
            new String[]{RDB_CONNECTOR, null, "cis-text", "display-readonly", null, null, TAB_ONLINE_REPORTS},
            new String[]{RDB_CONNECTOR, "self::doSelectRdbConnector", "cis-param-button", "display-ever", "select", "Select", TAB_ONLINE_REPORTS},
            new String[]{DATABASE_TYPE, null, "cis-selectbox", "display-ever", "", "", TAB_ONLINE_REPORTS},
            new String[]{DATABASE_TYPE, null, "cis-selectbox", "display-ever", "db2", "optDB2", TAB_ONLINE_REPORTS},
            new String[]{DATABASE_TYPE, null, "cis-selectbox", "display-ever", "sqlserver", "optMSSQL", TAB_ONLINE_REPORTS},
            new String[]{DATABASE_TYPE, null, "cis-selectbox", "display-ever", "mysql", "optMySQL", TAB_ONLINE_REPORTS},
            new String[]{DATABASE_TYPE, null, "cis-selectbox", "display-ever", "oracle", "optOracle", TAB_ONLINE_REPORTS},
            new String[]{USER_DEFINED_REPORTS, null, "cis-dyndialogue", "display-ever", null, DIALOG_DEF_NAME_USER_DEFINED_REPORTS, TAB_ONLINE_REPORTS},
            // Data Aggregation Tab
            new String[]{REPORT_DATA_SERVLET_URL, null, "cis-text", "display-ever", null, null, TAB_REPORT_DATA_SERVLET},
            new String[]{DATA_AGGREGATION, null, "cis-subdialogue", "display-ever", null, DIALOG_DEF_NAME_DATA_AGGREGATION, TAB_REPORT_DATA_SERVLET},
    };

    /**
     * Two report creation modes, chart and arbitrary JDBC.
     */
    public enum BirtReportCreationMode {CHART_REPORT, ARBITRARY_JDBC_REPORT}

    /**
     * The library that reads the browser data from the user agent (setting useragentdetector_impl);
     * NONE reads none.
     */
    public enum UserAgentDetector {EU_BITWALKER, NET_PIEROXY, NONE}


}
