package de.elvotec.config.api;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Class for configuration constants
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class LsConfigurationConstants
{
    /** Session key for the LiveServer configurator context */
    public static final String SESSION_LS_CONTEXT = "session.ilsconf.context";
    /** Request parameter key for the scroll mode */
    public static final String SCROLL_MODE = "scroll_mode";
    /** Request parameter key for the selected parameter */
    public static final String SELECTED_PARAM = "selected_param";
    /** Request parameter key for the status of the parameter */
    public static final String PARAM_ACTIVE = "sfg_active";
    /** Request parameter key for the parameter value */
    public static final String PARAM_VALUE = "sfg_value";
    /** Request parameter key for the default parameter value */
    public static final String PARAM_DEF_VALUE = "sfg_def_value";
    /** Request parameter key for the anchor of the parameter */
    public static final String PARAM_ANCHOR = "item_anchor";
    /** Request parameter key for the name of the configuration */
    public static final String PARAM_CONFIGURATION = "configuration";
    /** Request parameter key for the category of the parameter */
    public static final String PARAM_PATH = "item_path";
    /** Request parameter key for the name of the parameter */
    public static final String PARAM_NAME = "item_name";
    /** Request parameter key for the parameter key */
    public static final String PARAM_KEY = "item_key";
    /** Request parameter key for the parameter description */
    public static final String PARAM_DESCRIPTION = "item_description";
    /** Request parameter key for the type of the parameter */
    public static final String PARAM_TYPE = "type";
    /** Request parameter key for the settings of value list (default;multiple;more) */
    public static final String PARAM_OPTION = "option";
    /** Request parameter key for the parameter restart state */
    public static final String PARAM_RESTART = "restart";
    /** Request parameter key for the parameter read only state */
    public static final String PARAM_READONLY = "readonly";
    /** Request parameter key for the export in dependency of the selected options */
    public static final String PARAM_ACTION_MODE = "action_mode";
    /** Request parameter key for the select all option */
    public static final String PARAM_SELECT_ALL = "select_all";
    /** Request parameter key for the list of selected filenames */
    public static final String PARAM_SELECTED_FILES = "selectFiles";
    /** Request parameter key for the file name of the local config file */
    public static final String PARAM_FILENAME = "filename";
    /** Request parameter key for the configuration name */
    public static final String CONFIG_NAME = "config_name";
    /** Request parameter key for the selected configuration name */
    public static final String CONFIG_NAME_SEL = "config_name_sel";
    /** Action key for adding a parameter */
    public static final String ACTION_ADD_PARAMETER = "parameter";
    /** Action key for the change filter */
    public static final String ACTION_FILTER = "filter";
    
    // config options
    /** Sort constants */
    public static final int    SORT_MODE_EMPTY       = -1;
    /**
     * Passed as options to ConfigurationParameterComparator; the numbers are stored and compared,
     * so keep them as they are.
     */
    public static final int    SORT_NAME_ASC         = 0;
    public static final int    SORT_NAME_DESC        = 1;
    public static final int    SORT_DESCRIPTION_ASC  = 2;
    public static final int    SORT_DESCRIPTION_DESC = 3;
    public static final int    SORT_DATE_ASC         = 4;
    public static final int    SORT_DATE_DESC        = 5;
    
    
    // number of columns
    public static final int colSpanMax = 15;
    /**
     * Row limits for paged list views.
     */
    public static final int MAX_ROW  = 18;
    public static final int MAX_ROW_REPORT  = 20;
    public static final String SYSTEM_CONFIGURATION_PARAMETER = "SYSTEM_CONFIGURATION_PARAMETER";
    public static final String LOCALCONFIGURATIONNAME_PARAMETER = "localconfigname";
    public static final String TARGET_ATTRIBUTES_TREE = "LSCONFIGURATION";
    public static final String ROOT_CONFIG__REGISTRY_KEY = "config";
    public static final String GLOBAL_CONFIG_NAME = "global";
    public static final String CONFIG_CATEGORIES_NAME = "categories";
    /**
     * Registry keys are dot-joined: "config.global", "config.instance" and "config.categories".
     */
    public static final String GLOBAL_CONFIG_REGISTRY_KEY = ROOT_CONFIG__REGISTRY_KEY + "." + GLOBAL_CONFIG_NAME;
    public static final String LOCAL_CONFIG_REGISTRY_BASE_KEY = ROOT_CONFIG__REGISTRY_KEY + ".instance";
    public static final String CONFIG_CATEGORIES_REGISTRY_KEY = ROOT_CONFIG__REGISTRY_KEY + "." + CONFIG_CATEGORIES_NAME;
    public static final String FIELD_TYPE_SELECTION_LIST = "optionslist";
    public static final String FIELD_TYPE_TEXTBOX        = "text";
    /**
     * Stored in exportdate for a configuration that has never been written by export.
     */
    public static final long NOT_EXPORTED = -1;
    /**
     * Values of the type attribute in the XML root element; a new LsConfiguration defaults to
     * TYPE_MERGED_CONFIGURATION.
     */
    public static final int TYPE_GLOBAL_CONFIGURATION = 0;
    public static final int TYPE_LOCAL_CONFIGURATION = 1;
    public static final int TYPE_MERGED_CONFIGURATION = 2;

    public static final String LS_GLOBAL = "global";
}
