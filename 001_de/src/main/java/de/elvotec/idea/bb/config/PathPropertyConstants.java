/*
 * Key names, configuration domains, session and request parameter names, sort codes and
 * form-layout tables for path property settings. The tables use the same seven-column row layout
 * as the other constant interfaces here. PathPropertyUtils uses the PARAM_* names to pass
 * arguments to the "ipathprop" weblet and reads its result under SESSION_ATTR_PATH. Because the
 * interface extends AttributeConstants, implementers also see those constants.
 */
package de.elvotec.idea.bb.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

@RevisionInfo(revision = "$Revision: 63518 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public interface PathPropertyConstants extends AttributeConstants
{
    String PATH_PROPERTY = "pathproperty";
    String PATH_DOMAIN = "reddot.idea.configuration";
    String PATH_PROPERTY_DOMAIN = "reddot.idea.configuration.pathproperty";
    String SWAPPATH_LASTID_DOMAIN = "reddot.idea.configuration.swapPathLastId";

    String VALUE_PATH = "path";
    String VALUE_SWAPTYPE = "swapType";
    String VALUE_SHAREDFOLDER = "sharedFolder";
    String VALUE_RELATIV = "relativ";
    String VALUE_ALIAS = "alias";
    String VALUE_PROJECTS = "projects";

    String DEF_DISPLAY_NAME = "def_display_name";
    String LANGUAGE_ISO639 = "language_iso639";
    String REGION_ISO3166 = "region_iso3166";
    String VARIANT = "variant";
    String LANGUAGE = "language";
    String LOCAL_NAME = "local_name";
    String LOCAL_LANGUAGE = "local_language";

    /**
     * Session keys; PathPropertyUtils.getSelectedPath reads SESSION_ATTR_PATH once and removes it.
     */
    String SESSION_ATTR_LIST = "ipathprop_attr_list";
    String SESSION_ATTR_PATH = "ipathprop_attr_path";

    /**
     * PARAM_PATH_MODE, PARAM_PROJECT, PARAM_DEF_PATH and PARAM_DEF_NAME are the query names that
     * PathPropertyUtils.callPathPropWeblet sends.
     */
    String PARAM_INDEX = "param_index";
    String PARAM_PROJECT = "param_project";
    String PARAM_PATH_MODE = "param_path_mode";
    String PARAM_DEF_PATH  = "param_def_path";
    String PARAM_DEF_NAME  = "param_def_name";

    String VALUE_IS_DEFAULT = "is_default";
    
    String SESSIONVALIDATION_ACTIVE             = "sessionValidation_active";
    String SESSIONVALIDATION_REMOTEADDRESS      = "sessionValidation_remoteAddress";
    String SESSIONVALIDATION_USERAGENT          = "sessionValidation_userAgent";    

    /**
     * Four sort codes, 0 to 3, in ascending/descending pairs: even codes are the ascending
     * variants and odd codes the descending ones.
     */
    int SORT_ALIAS_ASC = 0;
    int SORT_ALIAS_DESC = 1;
    int SORT_PATH_ASC = 2;
    int SORT_PATH_DESC = 3;

    String IMPORT_EXPORT = "import_export";
    String SWAPPING = "swapping";
    String LANGUAGES = "languages";
    String PATH_PROPERTY_NAME = "path_property_name";
    String LOCAL_NAMES = "locale_names";

    String PREFIX = "hflPath";
    String REQUEST_SELECT_ALL = "select_all_items";
    String REQUEST_SELECTED_ITEMS_SET = "selected_items_set";

    String PATH_TABULATOR_GENERAL = "path-tab-general";
    String SESSIONVALIDATION_TABULATOR = "path-tab-sessionvalidation";
    
    /**
     * String names of nested tables, used in the sixth column of "cis-dyndialogue" rows.
     */
    String PATH_PARAMS_NAME = "PATH_PROP_PARAMETERS";
    String SWAPPATH_PROPERTY_NAME = "SWAPPATH_PROP_PARAMETERS";
    String LANGUAGES_PROPERTY_NAME = "LANGUAGES_PROP_PARAMETERS";
    String LOCAL_NAMES_PARAM = "LOCAL_NAMES_PARAMETERS";

    /**
     * Top-level layout: three dialogue rows on the general tab (ids prefixed "#") and three
     * session-validation checkboxes that start as "false" on their own tab.
     */
    String[][] PATH_PROP_PARAMETERS = {
            {IMPORT_EXPORT, null, "cis-dyndialogue", "display-ever", null, PATH_PROPERTY_NAME, "#" + PATH_TABULATOR_GENERAL},
            {SWAPPING, null, "cis-dyndialogue", "display-ever", null, SWAPPATH_PROPERTY_NAME, "#" + PATH_TABULATOR_GENERAL},
            {LANGUAGES, null, "cis-dyndialogue", "display-ever", null, LANGUAGES_PROPERTY_NAME, "#" + PATH_TABULATOR_GENERAL},
	        {SESSIONVALIDATION_ACTIVE, null, "cis-checkbox", "display-ever", "false", null, SESSIONVALIDATION_TABULATOR},
	        {SESSIONVALIDATION_REMOTEADDRESS, null, "cis-checkbox", "display-ever", "false", null, SESSIONVALIDATION_TABULATOR},
	        {SESSIONVALIDATION_USERAGENT, null, "cis-checkbox", "display-ever", "false", null, SESSIONVALIDATION_TABULATOR}
    };

    /**
     * Rows for one language entry: LANGUAGE is read-only, the ISO code fields use the "_event"
     * select box variant, and LOCAL_NAMES opens the table named by LOCAL_NAMES_PARAM.
     */
    String[][] LANGUAGES_PROPERTY_NAMES =
            {
                    {DEF_DISPLAY_NAME, null, "cis-text", "display-ever", null, null, null},
                    {LANGUAGE, null, "cis-text", "display-readonly", null, null, null},
                    {LANGUAGE_ISO639, null, "cis-dyn-selectbox_event", "display-ever", null, null, null},
                    {REGION_ISO3166, null, "cis-dyn-selectbox_event", "display-ever", null, null, null},
                    {VARIANT, null, "cis-text", "display-ever", null, null, null},
                    {LOCAL_NAMES, null, "cis-dyndialogue", "display-ever", null, LOCAL_NAMES_PARAM, null}
            };

	/**
	 * VALUE_PROJECTS appears twice, as an option list and as a button row with
	 * "self::doSelectprojects", "select" and "Select", so keys are not unique within a table. The
	 * trailing comma adds no element.
	 */
	String[][] PATH_PROPERTY_NAMES =
			{
			        {VALUE_ALIAS, null, "cis-text", "display-ever", null, null, null},
					{VALUE_PATH, null, "cis-text", "display-ever", null, null, null},
					{VALUE_PROJECTS, null, "cis-optionlist", "display-ever", null, null, null},
					{VALUE_PROJECTS, "self::doSelectprojects", "cis-param-button", "display-ever", "select", "Select", null},
			};

	/**
	 * The first four rows repeat PATH_PROPERTY_NAMES. The rows after them add a swap type text
	 * field that starts as "" and a shared-folder checkbox that starts as "true".
	 */
	String[][] SWAPPATH_PROPERTY_NAMES =
			{
			        {VALUE_ALIAS, null, "cis-text", "display-ever", null, null, null},
					{VALUE_PATH, null, "cis-text", "display-ever", null, null, null},
					{VALUE_PROJECTS, null, "cis-optionlist", "display-ever", null, null, null},
					{VALUE_PROJECTS, "self::doSelectprojects", "cis-param-button", "display-ever", "select", "Select", null},
					{VALUE_SWAPTYPE, null, "cis-text", "display-ever", "", null, null},
					{VALUE_SHAREDFOLDER, null, "cis-checkbox", "display-ever", "true", null, null}
			};

	/**
	 * Rows for one localized name: a name and a language, both plain text fields.
	 */
	String[][] LOCAL_NAMES_PARAMS =
		{
	                {LOCAL_NAME, null, "cis-text", "display-ever", null, null, null},
	                {LOCAL_LANGUAGE, null, "cis-text", "display-ever", null, null, null}
		};

}
