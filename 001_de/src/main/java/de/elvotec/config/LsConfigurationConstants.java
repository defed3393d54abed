/*
 * Shared constants for configuration handling: session and request parameter names, action names,
 * sort-mode codes, layout limits, registry keys, field types, the not-exported marker and
 * configuration type codes. The interface declares only constants.
 */
package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision="$Revision: 1.12 $",name="$Name: 11.0.0.329_201201102318 $")
public interface LsConfigurationConstants {
	public static final String SESSION_LS_CONTEXT =
		"session.ilsconf.context";

	public static final String SCROLL_MODE = "scroll_mode";

	public static final String SELECTED_PARAM = "selected_param";

    public static final String PARAM_ACTIVE = "sfg_active";

    public static final String PARAM_VALUE = "sfg_value";

    public static final String PARAM_DEF_VALUE =
		"sfg_def_value";

    public static final String PARAM_ANCHOR =
			"item_anchor";

    public static final String PARAM_CONFIGURATION =
		"configuration";

    public static final String PARAM_PATH =
		"item_path";

    public static final String PARAM_NAME =
		"item_name";

    public static final String PARAM_KEY =
		"item_key";

    public static final String PARAM_DESCRIPTION =
		"item_description";

    public static final String PARAM_TYPE = "type";

    public static final String PARAM_OPTION = "option";

    public static final String PARAM_RESTART = "restart";

    public static final String PARAM_READONLY = "readonly";

    public static final String PARAM_ACTION_MODE = "action_mode";

    public static final String PARAM_SELECT_ALL = "select_all";

    public static final String PARAM_SELECTED_FILES = "selectFiles";

    public static final String PARAM_FILENAME = "filename";

    public static final String CONFIG_NAME = "config_name";

    public static final String CONFIG_NAME_SEL = "config_name_sel";



    public static final String ACTION_ADD_PARAMETER = "parameter";

    public static final String ACTION_FILTER = "filter";


    /**
     * Sort-mode codes come in ascending and descending pairs for name, description and date.
     * SORT_MODE_EMPTY marks that no mode is set.
     */
    public static final int SORT_MODE_EMPTY = -1;

    public static final int SORT_NAME_ASC = 0;

    public static final int SORT_NAME_DESC = 1;

    public static final int SORT_DESCRIPTION_ASC = 2;

    public static final int SORT_DESCRIPTION_DESC = 3;

    public static final int SORT_DATE_ASC = 4;

    public static final int SORT_DATE_DESC = 5;


    public static final int colSpanMax = 15;
    public static final int MAX_ROW = 18;
    public static final int MAX_ROW_REPORT = 20;

    public static final String LS_GLOBAL = "global";

    public static final String SYSTEM_CONFIGURATION_PARAMETER = "SYSTEM_CONFIGURATION_PARAMETER";

    public static final String LOCALCONFIGURATIONNAME_PARAMETER = "localconfigname";
    public static final String TARGET_ATTRIBUTES_TREE = "LSCONFIGURATION";
    public static final String ROOT_CONFIG__REGISTRY_KEY = "config";
    public static final String GLOBAL_CONFIG_NAME = "global";
    public static final String CONFIG_CATEGORIES_NAME = "categories";
    /**
     * Registry keys are built from the root key: "config.global", "config.instance" and
     * "config.categories".
     */
    public static final String GLOBAL_CONFIG_REGISTRY_KEY = ROOT_CONFIG__REGISTRY_KEY + ".global";
    public static final String LOCAL_CONFIG_REGISTRY_BASE_KEY = ROOT_CONFIG__REGISTRY_KEY + ".instance";
    public static final String CONFIG_CATEGORIES_REGISTRY_KEY = ROOT_CONFIG__REGISTRY_KEY + "." + CONFIG_CATEGORIES_NAME;
    public static final String FIELD_TYPE_SELECTION_LIST = "optionslist";
    public static final String FIELD_TYPE_TEXTBOX = "text";
	/**
	 * LsConfiguration starts with this value in exportdate, while writeToXML writes real
	 * millisecond timestamps.
	 */
	public static final long NOT_EXPORTED = -1;
	
	/**
	 * Values of the configuration type attribute that readFromXML parses into
	 * LsConfiguration.type. A new LsConfiguration defaults to TYPE_MERGED_CONFIGURATION (2).
	 */
	public static final int TYPE_GLOBAL_CONFIGURATION = 0;
	public static final int TYPE_LOCAL_CONFIGURATION = 1;
	public static final int TYPE_MERGED_CONFIGURATION = 2;


}
