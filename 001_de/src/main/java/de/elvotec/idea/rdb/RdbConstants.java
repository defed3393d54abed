package de.elvotec.idea.rdb;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 65403 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface RdbConstants {

    /**
     * Consts tob configured in CM
     */
    static final String REGISTRY_ROOT = "reddot.idea.rdb.services";

    /**
     * the key for the interval for activity logging
     */
    static final String RDB_POOL_CHECKER_INTERVAL = "reddot.idea.rdb.checker.interval";

    //
    // ===== JNDI supporting
    //

    // ------------------------------------------------ JNDI
    /**
     * The default JNDI environment name in the java standard
     */
    static final String JNDI_DEFAULT_ENV_NAME = "java:/comp/env";

    static final String JNDI_ENV_PROPERTY = "reddot.rdb.jndi.env";
    /**
     * The sub tree under the java:/comp/env that contains the SQL
     * or in any case the JDBC datasources
     */
    static final String JDBC_JNDI_DEFAULT_CTX = "jdbc";

    static final String JDBC_JNDI_CTX_PROPERTY = "reddot.rdb.jndi.jdbc.ctx";

    static final String JNDI_SEPARATOR = "/";
    // ------------------------------------------------ JNDI
    //
    // ===== JNDI supporting
    //


    /**
     * Test-only flag.
     */
    static final String RDB_TEST = "rdb.test.only";

    /**
     * Name to our RDB config information in the parameter space for the
     * current reddot.rdb.services.<name> node
     */
    static final String PARAM_RDB_ALIAS = "alias";

    static final String RDB_ACTIVE_MSG = "rdb.active.message";
    static final String RDB_IDLE_MSG = "rdb.idle.message";

    //-------------------------------------------------- Constants for relevant GUI strings
    static final String RDB_PERUSER_STATS = "rdb.per.user.stats";

    static final String PRAFIX = "lblRdb";
    static final String RDB_UPDATE = "rdb_update";
    static final String SELECT_ALIAS = "slAlias";
    static final String AUTH_NONE = "none";
    static final String AUTH_DYNAMIC = "dynamic";
    static final String AUTH_STATIC = "static";

    /**
     * JNDI Datasource
     */
    static final String SOURCE_TYPE_JNDI = "JNDI";
    /**
     * RED DOT DSE datasource
     */
    static final String SOURCE_TYPE_INTERNAL = "INTERNAL";

    /**
     * CO attribut name for test query if a connection is established
     */
    static final String PARAM_TEST_QUERY = "rdb.test.query";

    /**
     * The named CO that contains all the GUI relevant data of one connection
     */
    static final String PARAM_COA_RDBCONNECTORDATA = "COA_RDBConnectorData";

    /**
     * The content Object which is a container for the existing SQL data source lists
     */
    static final String RDB_PATH = "reddot.idea.rdb.services";

    static final String RDB_DESCRIPTION = "description";

    /**
     * Does make the distinction between JNDI and "own connection" type. For better readability.
     * The values are: INTERNAL or JNDI
     *
     * @see #SOURCE_TYPE_INTERNAL
     * @see #SOURCE_TYPE_JNDI
     */
    static final String RDB_TYPE = "ConnectorType";


    /**
     * This is a marker in the CO to allow a finetuned driver type detection. It is NOT a distinction for JNDI
     * or internal connections, just to distinguish the different JDBC drivers. Or to be more precise: database (type)s.
     */
    static final String RDB_TYPE_MARKER = "TypeMarker";

    static final String RDB_CONN_ACTIVE = "ConnectorActive";

    /**
     * The main JNDI name used to identify the datasource
     */
    static final String RDB_JNDI_NAME = "JNDIName";

    static final String RDB_DRIVER = "driver";
    static final String RDB_URL = "url";
    static final String RDB_AUTH_TYPE = "authentication";
    static final String RDB_USER_NAME = "login";
    static final String RDB_PASSWORD = "password";
    static final String RDB_ATTR_USER = "userattr-login";
    static final String RDB_ATTR_PWD = "userattr-passw";
    static final String RDB_MAX_HITS = "maxresults";
    static final String RDB_SQL = "recentQuery";
    static final String RDB_MAX_HITS_SQL = "maxresultsSQL";

    /**
     * Predefined (prepared) SQL queries which can be directly used in the content files.
     */
    static final String RDB_PREDEFINED_OPERATION = "prepared-operation";

    /**
     * another as well as the {@link #RDB_PREDEFINED_OPERATION} list variable to be filled programmatically.
     */
    static final String PREDEFINED_OPERATION_LIST = "prepared-operation-list";

    static final String STATEMENT = "statement";
    static final String STATEMENT_NAME = "name";
    static final String STATEMENT_DESCRIPTION = "description";
    static final String RDB_TIMEOUT = "reddot.rdb.timeout";
    /**
     * Timeout default is held as a string, because configuration values are read as text.
     */
    static final String RDB_DEFAULT_TIMEOUT = "0";
    static final String POOL_MIN_CONNS = "poolMininumConnections";
    static final String POOL_MAX_CONNS = "poolMaximumConnections";
    /**
     * These pool defaults are also turned into the string defaults of RDB_PARAMS, so changing one
     * here changes the GUI default.
     */
    static final int POOL_DEFAULT_MAX_CONNS = 75;
    static final String POOL_IDLE_TIMEOUT = "poolMaximumIdleTimeout";
    static final int POOL_DEFAULT_IDLE_TIMEOUT = 20;
    static final String POOL_MIN_INACTIVE_CONNS = "poolMinimumInactiveConns";
    static final int POOL_DEFAULT_MIN_INACTIVE_CONNS = 5;
    static final String POOL_MAX_INACTIVE_CONNS = "poolMaximumInactiveConns";
    static final int POOL_DEFAULT_MAX_INACTIVE_CONNS = 10;
    static final String POOL_MAX_CONN_WAIT = "poolMaximumConnWait";
    static final int POOL_DEFAULT_MAX_CONN_WAIT = 20;
    static final String POOL_VALIDATION_QUERY = "poolValidationQuery";
    static final String POOL_CURRENT_STATE_LABEL = "poolCurrentStateLabel";
    static final String POOL_ACTUAL_ACTIVE_CONNS = "poolActualActiveConns";
    static final String POOL_ACTUAL_INACTIVE_CONNS = "poolActualInactiveConns";
    static final String POOL_ACTIVE = "PoolActive";
    static final String POOL_ACTIVE_LOGGING = "poolActiveLogging";

    static final String RDB_TABULATOR_GENERAL = "tab_general";
    static final String RDB_TABULATOR_CONNECTION = "tab_connection";
    static final String RDB_TABULATOR_POOLING = "tab_connection_pooling";
    static final String RDB_TABULATOR_SQL = "tab_queries";

    /**
     * name of the label
     */
    static final String RDB_TABULATOR_PREDEFINED = "tab_predefined_statements";

    static final String RDB_PARAMS_NAME = "RDB_PARAMS";
    static final String RDB_JNDI_PARAMS_NAME = "RDB_JNDI_PARAMS";

    /**
     * Those are the parameter keys (names) which can be set by the user via GUI.
     * These will be stored in the RDB_PATH container object as name (String) - value (String Array) pairs.
     * The parameter list not only carries the value but some other information realted to GUI handling and attribute description.
     */
    String[][] RDB_PARAMS = {{RDB_DESCRIPTION, null, "cis-textbox", "display-ever", null, null, RDB_TABULATOR_GENERAL},
        {RDB_TYPE, null, "cis-text", "display-readonly", SOURCE_TYPE_INTERNAL, null, RDB_TABULATOR_GENERAL},
        {RDB_CONN_ACTIVE, null, "cis-checkbox", "display-ever", "false", null, RDB_TABULATOR_GENERAL},
        {RDB_TYPE_MARKER, null, "cis-text", "display-readonly", SOURCE_TYPE_INTERNAL, null, RDB_TABULATOR_GENERAL},
        {RDB_DRIVER, null, "cis-text", "display-ever", "com.mysql.jdbc.Driver", null, RDB_TABULATOR_CONNECTION},
        {RDB_URL, null, "cis-text", "display-ever", "jdbc:mysql://<HOST>:3306/", null, RDB_TABULATOR_CONNECTION},
        {RDB_AUTH_TYPE, null, "cis-selectbox", "display-ever", AUTH_NONE, AUTH_NONE, RDB_TABULATOR_CONNECTION},
        {RDB_AUTH_TYPE, null, "cis-selectbox", "display-ever", AUTH_STATIC, AUTH_STATIC, RDB_TABULATOR_CONNECTION},
        {RDB_AUTH_TYPE, null, "cis-selectbox", "display-ever", AUTH_DYNAMIC, AUTH_DYNAMIC, RDB_TABULATOR_CONNECTION},
        {RDB_USER_NAME, null, "cis-text", "display-ever", null, null, RDB_TABULATOR_CONNECTION},
        {RDB_PASSWORD, null, "cis-password", "display-ever", null, null, RDB_TABULATOR_CONNECTION},
        {RDB_ATTR_USER, null, "cis-text", "display-ever", null, null, RDB_TABULATOR_CONNECTION},
        {RDB_ATTR_PWD, null, "cis-text", "display-ever", null, null, RDB_TABULATOR_CONNECTION},
        {RDB_MAX_HITS, null, "cis-text", "display-ever", "256", null, RDB_TABULATOR_CONNECTION},
        {POOL_MAX_CONNS, null, "cis-text", "display-ever", Integer.toString(POOL_DEFAULT_MAX_CONNS), null, RDB_TABULATOR_POOLING},
        {POOL_MIN_INACTIVE_CONNS, null, "cis-text", "display-ever", Integer.toString(POOL_DEFAULT_MIN_INACTIVE_CONNS), null, RDB_TABULATOR_POOLING},
        {POOL_MAX_INACTIVE_CONNS, null, "cis-text", "display-ever", Integer.toString(POOL_DEFAULT_MAX_INACTIVE_CONNS), null, RDB_TABULATOR_POOLING},
        {POOL_MAX_CONN_WAIT, null, "cis-text", "display-ever", Integer.toString(POOL_DEFAULT_MAX_CONN_WAIT), null, RDB_TABULATOR_POOLING},
        {POOL_IDLE_TIMEOUT, null, "cis-text", "display-ever", Integer.toString(POOL_DEFAULT_IDLE_TIMEOUT), null, RDB_TABULATOR_POOLING},
        {POOL_VALIDATION_QUERY, null, "cis-textbox", "display-ever", "SELECT 1", null, RDB_TABULATOR_POOLING},
        {POOL_ACTIVE_LOGGING, null, "cis-checkbox", "display-ever", "false", null, RDB_TABULATOR_POOLING},
        {POOL_ACTIVE, null, "cis-checkbox", "display-ever", "false", null, RDB_TABULATOR_POOLING},
        {RDB_SQL, null, "cis-textbox", "display-ever", null, null, RDB_TABULATOR_SQL},
        {RDB_MAX_HITS_SQL, null, "cis-text", "display-ever", "10", null, RDB_TABULATOR_SQL},
        {POOL_CURRENT_STATE_LABEL, null, "cis-group", "display-readonly", null, null, RDB_TABULATOR_POOLING},
        {POOL_ACTUAL_ACTIVE_CONNS, null, "cis-text", "display-nowrite", null, null, RDB_TABULATOR_POOLING},
        {POOL_ACTUAL_INACTIVE_CONNS, null, "cis-text", "display-nowrite", null, null, RDB_TABULATOR_POOLING},
        {RDB_PREDEFINED_OPERATION, null, "cis-dyndialogue", "display-ever", null, PREDEFINED_OPERATION_LIST, "#" + RDB_TABULATOR_GENERAL}
    };

    /**
     * Instead of adding the driver (type), url and the user credentials down below
     * it contains a JNDI name to enable using the JNDI service. The example goes like:
     * <code>
     * <e>
     * <st n='TypeMarker' t='string'><![CDATA[JNDI]]></st>
     * <st n='ConnectorType'><![CDATA[JNDI]]></st>
     * <st n='JNDIName'><![CDATA[test]]></st>
     * <st n='maxresults'><![CDATA[10]]></st>
     * <st n='ConnectorActive'><![CDATA[false]]></st>
     * </e>
     * </code>
     * <p/>
     * This list will setup the corresponding "GUI you get" to enter the relevant informations.
     */
    String[][] RDB_JNDI_PARAMS = {{RDB_DESCRIPTION, null, "cis-textbox", "display-ever", null, null, RDB_TABULATOR_GENERAL},
        {RDB_TYPE, null, "cis-text", "display-readonly", SOURCE_TYPE_JNDI, null, RDB_TABULATOR_GENERAL},
        {RDB_CONN_ACTIVE, null, "cis-checkbox", "display-ever", "false", null, RDB_TABULATOR_GENERAL},
        {RDB_TYPE_MARKER, null, "cis-text", "display-readonly", SOURCE_TYPE_JNDI, null, RDB_TABULATOR_GENERAL},
        {RDB_JNDI_NAME, null, "cis-text", "display-ever", null, null, RDB_TABULATOR_CONNECTION},
        {RDB_JNDI_NAME, "irjdb::selectjndi", "cis-param-button", "display-ever", "select", "Select", RDB_TABULATOR_CONNECTION},
        {RDB_MAX_HITS, null, "cis-text", "display-ever", "256", null, RDB_TABULATOR_CONNECTION},
        {RDB_SQL, null, "cis-textbox", "display-ever", null, null, RDB_TABULATOR_SQL},
        {RDB_MAX_HITS_SQL, null, "cis-text", "display-ever", "10", null, RDB_TABULATOR_SQL}
    };


    /** The 3 elements a prepared statement is at the time described with (name, description, statement) */
    String[][] PREDEFINED_STATEMENT_DATA = {
        // Name
        {STATEMENT_NAME, null, "cis-text", "display-ever", "", null, null},
        // Description
        {STATEMENT_DESCRIPTION, null, "cis-textbox", "display-ever", "", null, null},
        // statement
        {STATEMENT, null, "cis-textbox", "display-ever", "", null, null}
    };

}
