/*
 * Defines the shared keys and presets of the log-topic settings as interface constants: session
 * attribute names, request parameter and tab names, select and sort modes, a parameter table for
 * the topic wizard, and eleven named logger presets. An interface holds no state or methods, and
 * every field is implicitly public, static and final, including those declared only as final
 * static. The SORT_ values pair an ascending and a descending mode per attribute. Halving one
 * gives the matching BY_ constant of LoggerConfigurationComparator, and an odd value means
 * descending. The preset arrays call LoggerConstants getName(), so they are not compile-time
 * constants and are filled when the interface is initialized.
 */
package de.elvotec.idea.log;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;

/**
 * Constants for the log topics.
 *
 */
@RevisionInfo(revision = "$Revision: 64173 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public interface LogTopicConstants {

    // session attribute name for the logger-helper in display scope
    public static final String SESSION_DISPLAY_LOGGER_HELPER = "session_display_logger_helper";

    /**
     * Root name of the logging keys. TOPIC_DOMAIN and DEFAULT_TOPIC repeat it as a literal prefix
     * followed by a dot rather than building on this constant, so a change here does not carry
     * over to them.
     */
    public static final String LOGGING_DOMAIN = "reddot.idea.logging";

    /**
     * Sibling of DEFAULT_TOPIC under the same root, not a parent of it: a prefix test for this
     * value does not match DEFAULT_TOPIC, which ends in default instead of topics.
     */
    public static final String TOPIC_DOMAIN = "reddot.idea.logging.topics";

    /**
     * Key of the default topic under the same logging root as TOPIC_DOMAIN.
     */
    public static final String DEFAULT_TOPIC = "reddot.idea.logging.default";

    /**
     * Topic key for the description; it is the first entry of the first TOPIC_PARAMETERS row,
     * which uses a textbox type.
     */
    public static final String TOPIC_DESCRIPTION = "description";

    /**
     * Topic key for the active flag; its TOPIC_PARAMETERS row has a checkbox type and "false" as
     * fifth entry.
     */
    public static final String TOPIC_ACTIVE = "active";

    /**
     * Topic key for the category; it heads two TOPIC_PARAMETERS rows, an option list and a
     * parameter button, so a lookup by the first entry of a row can hit either of them.
     */
    public static final String TOPIC_CATEGORY = "category";

    /**
     * Key for the name part of a topic id; unlike the three keys above it heads no row of
     * TOPIC_PARAMETERS.
     */
    public static final String TOPIC_ID_NAME = "id_name";

    /**
     * Key for the level part of a topic id; like TOPIC_ID_NAME it heads no row of
     * TOPIC_PARAMETERS.
     */
    public static final String TOPIC_ID_LEVEL = "id_level";

    public static final String PARAM_UPDATE_DONE = "param_update_done";

    /**
     * Tab name carried as the last entry of every TOPIC_PARAMETERS row, so all four rows name the
     * same tab.
     */
    public static final String TOPIC_TABULATOR_GENERAL = "topic-tab-general";
    /**
     * Parameters for the display of the parameters of the wizard for log topic
     */
    public static final String TOPIC_PARAMS_NAME = "TLG_PARAMETERS";
    /**
     * Each row has seven entries: the topic key first, the widget type third and the tab name
     * last. The second entry is null except in the button row, which holds self::doCategory. The
     * fifth and sixth entries differ per widget, for example "false" and null for the checkbox, ""
     * and "10" for the option list, and "select" and "Select" for the button.
     */
    public static final String[][] TOPIC_PARAMETERS = {
            {TOPIC_DESCRIPTION, null, "cis-textbox", "display-ever", null, null, TOPIC_TABULATOR_GENERAL},
            {TOPIC_ACTIVE, null, "cis-checkbox", "display-ever", "false", null, TOPIC_TABULATOR_GENERAL},
            {TOPIC_CATEGORY, null, "cis-optionlist", "display-ever", "", "10", TOPIC_TABULATOR_GENERAL},
            {TOPIC_CATEGORY, "self::doCategory", "cis-param-button", "display-ever", "select", "Select", TOPIC_TABULATOR_GENERAL}};

    // objectname for the default SystemTopic
    public static final String REPOSITORY_DEFAULT_TOPIC = "DefaultLogTopic";

    /**
     * Separator between categories. It is a different character from LEVEL_SEPARATOR, so splitting
     * a text at one never breaks it at the other.
     */
    public static final String CATEGORY_SEPARATOR = ";";
    /**
     * Separator between level values; it must stay distinct from CATEGORY_SEPARATOR for the reason
     * given there.
     */
    public static final String LEVEL_SEPARATOR = ",";

    // session attribute name for the list of the standard topic
    public static final String SESSION_STANDARD_LIST = "idea.log.standard.list";
    // session attribute name for the default log topic
    public static final String SESSION_DEFAULT_TOPIC = "idea.log.default.topic";

    // tab name for the standard topic settings
    public static final String TOPIC_STANDARD = "topic_standard";


    // Parameter name of the selectlist for level in the old log UI
    public static final String PARAM_LEVEL = "txLevel";
    // Parameter name of the selectlist for active logger in the old log UI
    public static final String PARAM_ACTIVE_LOGGER = "txActiveLogger";
    // Parameter name of the text box for name in standard topic settings
    public static final String PARAM_STANDARD_TOPIC = "txStandardTopic";
    // Parameter name of the select button box in standard topic settings
    public static final String PARAM_SELECT_MODE = "selectMode";

    // Select mode: default (different or nothing selected)
    public static final int SELECT_DEFAULT = 0;
    // Select mode: all selected
    public static final int SELECT_ALL = 1;
    // Select mode: nothing selected
    public static final int SELECT_NONE = 2;

    // Name of the topic parameter for sort
    public static final String PARAM_SORT = "idea.log.sort.category";

    // image name for active sort image
    public static final String IMAGE_ASCEDING = "image.sort.ascending.active";
    // image name for active descend image
    public static final String IMAGE_DESCEDING = "image.sort.descending.active";
    // image name for inactive image
    public static final String IMAGE_ASC_INACTIVE = "image.sort.ascending.inactive";

    // sort by level in ascending order
    public static final int SORT_LEVEL_ASC = 0;
    // sort by level in descending order
    public static final int SORT_LEVEL_DESC = 1;
    // sort by displayed name in ascending order
    public static final int SORT_DISPLAY_NAME_ASC = 2;
    // sort by displayed names in descending order
    public static final int SORT_DISPLAY_NAME_DESC = 3;
    // sort by name in ascending order
    public static final int SORT_NAME_ASC = 4;
    // sort by name in descending order
    public static final int SORT_NAME_DESC = 5;
    // sort active in ascending order
    public static final int SORT_ACTIVE_ASC = 6;
    // sort active in descending order
    public static final int SORT_ACTIVE_DESC = 7;

    // Name of the LoggerHelper parameter for Feature list
    public static final String INTERNAL_CONFIG_NAME = "internal_config_name";
    /**
     * Eleven topic names. Each has one *_LOGTOPIC_STR array below, marked by a trailing comment
     * with the same name. The arrays are declared in a different order from this list:
     * LiveServerWebServices is the third array declared but the tenth name here, so list position
     * does not match declaration order.
     */
    final static String[] LOG_TOPIC_NAMES = {"BaseLogging", "Authentication", "ContentDelivery", "Caching",
            "DirectoryServices", "User", "SearchEngine", "AsynchronousJobs", "LiveServerRepositories",
            "LiveServerWebServices", "ApplicationPortal"};
    /**
     * Each row is a pair of logger name and level string. This base topic has by far the longest
     * list and uses only INFO, WARN and ERROR, while the narrower topics below mostly set their
     * chosen loggers to INFO. The trailing comma after the last row is legal Java and adds no
     * element.
     */
    final static String[][] BASE_LOGTOPIC_STR = {
            {LoggerConstants.ACCESS_LOG.getName(), "INFO"},
            {LoggerConstants.APPLICATION_SERVER.getName(), "ERROR"},
            {LoggerConstants.ASYNCHRONOUS_PROCESSING.getName(), "INFO"},
            {LoggerConstants.ATTRIBUTE_DECLARATION.getName(), "INFO"},
            {LoggerConstants.ATTRIBUTE_RULES.getName(), "ERROR"},
            {LoggerConstants.ATTRIBUTES.getName(), "ERROR"},
            {LoggerConstants.AXIS_LOGGING.getName(), "ERROR"},
            {LoggerConstants.AXIS2_LOGGING.getName(), "ERROR"},
            {LoggerConstants.BLOB_CACHE.getName(), "ERROR"},
            {LoggerConstants.CACHE_MANAGEMENT.getName(), "INFO"},
            {LoggerConstants.CLUSTERING.getName(), "WARN"},
            {LoggerConstants.CONTENT.getName(), "INFO"},
            {LoggerConstants.CONTENT_DEFINITION.getName(), "ERROR"},
            {LoggerConstants.CONTENT_GROUP.getName(), "ERROR"},
            {LoggerConstants.CONTENTREPOSITORIES.getName(), "INFO"},
            {LoggerConstants.COOKIES.getName(), "INFO"},
            {LoggerConstants.CUSTOMER.getName(), "INFO"},
            {LoggerConstants.DATABASE.getName(), "INFO"},
            {LoggerConstants.DATABASESTATISTICS.getName(), "ERROR"},
            {LoggerConstants.DATABASETRANSACTIONS.getName(), "INFO"},
            {LoggerConstants.DIRECTORY_SERVICES.getName(), "INFO"},
            {LoggerConstants.DOM_PROCESS.getName(), "INFO"},
            {LoggerConstants.DYNAMENT_PROCESSING.getName(), "INFO"},
            {LoggerConstants.EVENT.getName(), "INFO"},
            {LoggerConstants.EXCEPTION.getName(), "INFO"},
            {LoggerConstants.EXCHANGE_REQUEST.getName(), "INFO"},
            {LoggerConstants.EXTERNAL_PROCESSING.getName(), "INFO"},
            {LoggerConstants.FILESYSTEM.getName(), "ERROR"},
            {LoggerConstants.FRAMEWORK.getName(), "WARN"},
            {LoggerConstants.FULLTEXTSEARCH.getName(), "INFO"},
            {LoggerConstants.GUI.getName(), "ERROR"},
            {LoggerConstants.HOTDEPLOYMENT.getName(), "INFO"},
            {LoggerConstants.INITIATED_URLREQUESTS.getName(), "ERROR"},
            {LoggerConstants.INLINE_NOTATION.getName(), "WARN"},
            {LoggerConstants.JAF_SIMPLE.getName(), "INFO"},
            {LoggerConstants.KEYWORDS.getName(), "ERROR"},
            {LoggerConstants.LOAD_BALANCING.getName(), "ERROR"},
            {LoggerConstants.LOCK_MANAGEMENT.getName(), "INFO"},
            {LoggerConstants.LOG.getName(), "ERROR"},
            {LoggerConstants.MEMORY_INTROSPECTION.getName(), "ERROR"},
            {LoggerConstants.MESSAGE_SERVICES.getName(), "INFO"},
            {LoggerConstants.NEWS.getName(), "ERROR"},
            {LoggerConstants.NOT_SPECIFIED.getName(), "WARN"},
            {LoggerConstants.REPLICATE.getName(), "ERROR"},
            {LoggerConstants.ONS_CACHE.getName(), "INFO"},
            {LoggerConstants.OR_MAPPER_LOGGING.getName(), "ERROR"},
            {LoggerConstants.PORTAL_APPLICATION.getName(), "INFO"},
            {LoggerConstants.PROJECT_MANAGEMENT.getName(), "ERROR"},
            {LoggerConstants.QUERY.getName(), "INFO"},
            {LoggerConstants.RDEPORTLET.getName(), "ERROR"},
            {LoggerConstants.RELATIONAL_DATABASES.getName(), "INFO"},
            {LoggerConstants.RENDERED_SITE_CACHE.getName(), "ERROR"},
            {LoggerConstants.RESOURCE_BUNDLES.getName(), "ERROR"},
            {LoggerConstants.RESPONSE_TIMER.getName(), "ERROR"},
            {LoggerConstants.RIGHTS.getName(), "INFO"},
            {LoggerConstants.SECURITY.getName(), "WARN"},
            {LoggerConstants.SERVICESERVER.getName(), "ERROR"},
            {LoggerConstants.SESSION.getName(), "INFO"},
            {LoggerConstants.SYNCHRONIZE_THREADS.getName(), "ERROR"},
            {LoggerConstants.SYSTEM_CONFIGURATION.getName(), "ERROR"},
            {LoggerConstants.SYSTEM_ENVIRONMENT.getName(), "INFO"},
            {LoggerConstants.SYSTEM_IMEX.getName(), "ERROR"},
            {LoggerConstants.TASK.getName(), "INFO"},
            {LoggerConstants.TRACK.getName(), "ERROR"},
            {LoggerConstants.TRANSPORT_PACKAGES.getName(), "WARN"},
            {LoggerConstants.UNSPECIFIED.getName(), "INFO"},
            {LoggerConstants.USER.getName(), "INFO"},
            {LoggerConstants.USER_IMEX.getName(), "INFO"},
            {LoggerConstants.WEB_COMPONENTS.getName(), "WARN"},
            {LoggerConstants.WEBSERVICES.getName(), "INFO"},
            {LoggerConstants.XML_XSL.getName(), "ERROR"},
            {LoggerConstants.XPATH.getName(), "ERROR"},
    }; // BaseLogging
    /**
     * Authentication topic: three loggers, all at INFO. EXCEPTION appears here and in most other
     * topic arrays, nine of the eleven.
     */
    final static String[][] AUTHENTICATION_LOGTOPIC_STR = {
            {LoggerConstants.COOKIES.getName(), "INFO"},
            {LoggerConstants.EXCEPTION.getName(), "INFO"},
            {LoggerConstants.USER.getName(), "INFO"}
    }; // Authentication
    /**
     * LiveServerWebServices topic. AXIS_LOGGING and AXIS2_LOGGING are at INFO here, whereas the
     * base topic keeps both at ERROR.
     */
    final static String[][] WEBSERVICES_LOGTOPIC_STR = {
            {LoggerConstants.CONTENT.getName(), "INFO"},
            {LoggerConstants.EXCEPTION.getName(), "INFO"},
            {LoggerConstants.WEBSERVICES.getName(), "INFO"},
            {LoggerConstants.AXIS_LOGGING.getName(), "INFO"},
            {LoggerConstants.AXIS2_LOGGING.getName(), "INFO"}
    }; // LiveServerWebServices

    /**
     * ApplicationPortal topic, the shortest preset: two loggers at INFO.
     */
    final static String[][] APPLICATIONPORTAL_LOGTOPIC_STR = {
            {LoggerConstants.EXCEPTION.getName(), "INFO"},
            {LoggerConstants.PORTAL_APPLICATION.getName(), "INFO"}
    }; // ApplicationPortal
    /**
     * DirectoryServices topic. ATTRIBUTES is at INFO here against ERROR in the base topic; the
     * other three rows are INFO as well.
     */
    final static String[][] DIRECTORYSERVICE_LOGTOPIC_STR = {
            {LoggerConstants.ATTRIBUTES.getName(), "INFO"},
            {LoggerConstants.EXCEPTION.getName(), "INFO"},
            {LoggerConstants.USER.getName(), "INFO"},
            {LoggerConstants.DIRECTORY_SERVICES.getName(), "INFO"}
    }; // DirectoryServices
    /**
     * Caching topic. Its first four rows equal the first four of CONTENT_DELIVERY_LOGTOPIC_STR,
     * and TASK is the only row beyond them.
     */
    final static String[][] CACHE_LOGTOPIC_STR = {
            {LoggerConstants.BLOB_CACHE.getName(), "INFO"},
            {LoggerConstants.RENDERED_SITE_CACHE.getName(), "INFO"},
            {LoggerConstants.CACHE_MANAGEMENT.getName(), "INFO"},
            {LoggerConstants.ONS_CACHE.getName(), "INFO"},
            {LoggerConstants.TASK.getName(), "INFO"}
    }; // Caching
    /**
     * ContentDelivery topic. Beyond the four cache loggers it shares with the Caching topic, it
     * adds XML_XSL, DOM_PROCESS and DYNAMENT_PROCESSING, all at INFO.
     */
    final static String[][] CONTENT_DELIVERY_LOGTOPIC_STR = {
            {LoggerConstants.BLOB_CACHE.getName(), "INFO"},
            {LoggerConstants.RENDERED_SITE_CACHE.getName(), "INFO"},
            {LoggerConstants.CACHE_MANAGEMENT.getName(), "INFO"},
            {LoggerConstants.ONS_CACHE.getName(), "INFO"},
            {LoggerConstants.XML_XSL.getName(), "INFO"},
            {LoggerConstants.DOM_PROCESS.getName(), "INFO"},
            {LoggerConstants.DYNAMENT_PROCESSING.getName(), "INFO"}
    }; // ContentDelivery

    /**
     * User topic. It sets DIRECTORY_SERVICES to DEBUG and EXCHANGE_REQUEST and FRAMEWORK to WARN,
     * and most of its other rows are at INFO.
     */
    final static String[][] USER_LOGTOPIC_STR = {
            {LoggerConstants.ATTRIBUTES.getName(), "INFO"},
            {LoggerConstants.COOKIES.getName(), "INFO"},
            {LoggerConstants.EXCHANGE_REQUEST.getName(), "WARN"},
            {LoggerConstants.EXCEPTION.getName(), "INFO"},
            {LoggerConstants.FRAMEWORK.getName(), "WARN"},
            {LoggerConstants.SESSION.getName(), "INFO"},
            {LoggerConstants.USER.getName(), "5"},

            {LoggerConstants.DIRECTORY_SERVICES.getName(), "DEBUG"},
            {LoggerConstants.USER_IMEX.getName(), "INFO"},
            {LoggerConstants.SYNCHRONIZE_THREADS.getName(), "INFO"},
    }; // User
    /**
     * AsynchronousJobs topic with thirteen rows. LOAD_BALANCING stays at WARN, and every other row
     * is INFO.
     */
    final static String[][] ASYNCH_JOBS_LOGTOPIC_STR = {
            {LoggerConstants.NOT_SPECIFIED.getName(), "INFO"},
            {LoggerConstants.CACHE_MANAGEMENT.getName(), "INFO"},
            {LoggerConstants.EXCEPTION.getName(), "INFO"},
            {LoggerConstants.LOCK_MANAGEMENT.getName(), "INFO"},
            {LoggerConstants.ONS_CACHE.getName(), "INFO"},
            {LoggerConstants.RIGHTS.getName(), "INFO"},
            {LoggerConstants.SYSTEM_CONFIGURATION.getName(), "INFO"},
            {LoggerConstants.TASK.getName(), "INFO"},
            {LoggerConstants.APPLICATION_SERVER.getName(), "INFO"},
            {LoggerConstants.ASYNCHRONOUS_PROCESSING.getName(), "INFO"},
            {LoggerConstants.LOAD_BALANCING.getName(), "WARN"},
            {LoggerConstants.CLUSTERING.getName(), "INFO"},
            {LoggerConstants.SYNCHRONIZE_THREADS.getName(), "INFO"}
    }; // AsynchronousJobs
    /**
     * SearchEngine topic. Each of its eleven rows is INFO, including ACCESS_LOG, QUERY and
     * FULLTEXTSEARCH.
     */
    final static String[][] SEARCHENGINE_LOGTOPIC_STR = {
            {LoggerConstants.EXCEPTION.getName(), "INFO"},
            {LoggerConstants.FILESYSTEM.getName(), "INFO"},
            {LoggerConstants.FRAMEWORK.getName(), "INFO"},
            {LoggerConstants.ONS_CACHE.getName(), "INFO"},
            {LoggerConstants.RESPONSE_TIMER.getName(), "INFO"},
            {LoggerConstants.TASK.getName(), "INFO"},
            {LoggerConstants.QUERY.getName(), "INFO"},
            {LoggerConstants.ACCESS_LOG.getName(), "INFO"},
            {LoggerConstants.FULLTEXTSEARCH.getName(), "INFO"},
            {LoggerConstants.CLUSTERING.getName(), "INFO"},
            {LoggerConstants.SYNCHRONIZE_THREADS.getName(), "INFO"},
    }; // SearchEngine
    /**
     * LiveServerRepositories topic, the longest after the base topic with nineteen rows. DATABASE
     * and CONTENTREPOSITORIES are at DEBUG, REPLICATE is at WARN, and every other row is INFO.
     */
    final static String[][] LIVESERVER_REPOSITORIES_LOGTOPIC_STR = {
            {LoggerConstants.NOT_SPECIFIED.getName(), "INFO"},
            {LoggerConstants.CACHE_MANAGEMENT.getName(), "INFO"},
            {LoggerConstants.DATABASE.getName(), "DEBUG"},
            {LoggerConstants.EXCEPTION.getName(), "INFO"},
            {LoggerConstants.FILESYSTEM.getName(), "INFO"},
            {LoggerConstants.FRAMEWORK.getName(), "INFO"},
            {LoggerConstants.LOCK_MANAGEMENT.getName(), "INFO"},
            {LoggerConstants.LOGGING.getName(), "INFO"},
            {LoggerConstants.ONS_CACHE.getName(), "INFO"},
            {LoggerConstants.RESPONSE_TIMER.getName(), "INFO"},
            {LoggerConstants.RIGHTS.getName(), "INFO"},
            {LoggerConstants.SYSTEM_ENVIRONMENT.getName(), "INFO"},
            {LoggerConstants.ACCESS_LOG.getName(), "INFO"},
            {LoggerConstants.REPLICATE.getName(), "WARN"},
            {LoggerConstants.DATABASETRANSACTIONS.getName(), "INFO"},
            {LoggerConstants.SYSTEM_IMEX.getName(), "INFO"},
            {LoggerConstants.RELATIONAL_DATABASES.getName(), "INFO"},
            {LoggerConstants.CONTENTREPOSITORIES.getName(), "DEBUG"},
            {LoggerConstants.OR_MAPPER_LOGGING.getName(), "INFO"},
    }; // LiveServerRepositories

}
