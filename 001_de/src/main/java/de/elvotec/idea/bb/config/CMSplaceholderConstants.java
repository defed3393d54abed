/*
 * Key names, configuration domain names and layout tables for CMS placeholder settings. Each table
 * row is a positional array of seven strings. It starts with the row key, then an optional action,
 * a "cis-*" control type and a display mode such as "display-ever" or "display-readonly". It ends
 * with an initial value such as "false" or "true", the name of a nested table for
 * "cis-dyndialogue" rows, and a tab id. The nested-table names CMS_PARAMETERS and
 * CMS_STRING_LOCALES equal the names of the arrays defined below.
 */
package de.elvotec.idea.bb.config;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public interface CMSplaceholderConstants
{
    String ELEMENTS = "elements";
    String CMS_DOMAIN = "reddot.idea.configuration.cms";
    String CMS_PLACEHOLDER_DOMAIN = "reddot.idea.configuration.cms.elements";
    String DESCRIPTION = "description";
    String ACTIVE = "active";
    String STD_LOCALE = "std_locale";
    String TYPE = "type";
    String SMART_EDIT = "smart_edit";
    String URL_SMART_EDIT = "url_smart_edit";
    String URL_TEMP_EDIT = "url_temp_edit";
    /**
     * Integer type codes 0 and 1; none of the tables here refers to them.
     */
    int TYPE_PLACEHOLDER = 0;
    int TYPE_BLOCKMARK = 1;
    String PARAMETER = "parameter";
    String PARAMETER_NAME = "parameter_name";
    String PARAMETER_VALUE = "parameter_value";
    String CMS_LOCALE = "cms_locale";
    String LOCALE = "locale";
    String CMS_NAME = "cms_name";
    String CMS_DESCRIPTION = "cms_description";
    String PREFIX = "hflPLH";
    String CMS_TABULATOR_GENERAL = "cms-tab-general";
    String CMS_TABULATOR_PARAMETR = "cms-tab-parameter";
    String CMS_TABULATOR_LOCALE = "cms-tab-locale";
    String CMS_PLACEHOLDER_PARAM = "CMS_PLACEHOLDER_PARAMS";
    String CMS_PARAMETER = "CMS_PARAMETERS";
    String CMS_STRING_LOCALE = "CMS_STRING_LOCALES";
    /**
     * The last two rows open nested dialogues named through CMS_PARAMETER and CMS_STRING_LOCALE
     * and carry their tab id with a leading "#". The other rows use the plain general tab id.
     */
    String[][] CMS_PLACEHOLDER_PARAMS = {
            {DESCRIPTION, null, "cis-textbox", "display-ever", null, null, CMS_TABULATOR_GENERAL},
            {ACTIVE, null, "cis-checkbox", "display-ever", "false", null, CMS_TABULATOR_GENERAL},
            {STD_LOCALE, null, "cis-dyn-selectbox", "display-ever", null, null, CMS_TABULATOR_GENERAL},
            {TYPE, null, "cis-text", "display-readonly", "hflPlaceholder", null, CMS_TABULATOR_GENERAL},
            {SMART_EDIT, null, "cis-checkbox", "display-ever", "true", null, CMS_TABULATOR_GENERAL},
            {URL_SMART_EDIT, null, "cis-text", "display-ever", null, null, CMS_TABULATOR_GENERAL},
            {URL_TEMP_EDIT, null, "cis-text", "display-ever", null, null, CMS_TABULATOR_GENERAL},
            {PARAMETER, null, "cis-dyndialogue", "display-ever", null, CMS_PARAMETER, "#" + CMS_TABULATOR_GENERAL},
            {CMS_LOCALE, null, "cis-dyndialogue", "display-ever", null, CMS_STRING_LOCALE, "#" + CMS_TABULATOR_GENERAL}};
    /**
     * Rows for one placeholder parameter: a text name and a textbox value, with no tab column.
     */
    String[][] CMS_PARAMETERS = {
            {PARAMETER_NAME, null, "cis-text", "display-ever", null, null, null},
            {PARAMETER_VALUE, null, "cis-textbox", "display-ever", null, null, null}};
    /**
     * Rows for one localized entry: a locale select box, a name field and a description textbox.
     */
    String[][] CMS_STRING_LOCALES = {
            {LOCALE, null, "cis-dyn-selectbox", "display-ever", null, null, null},
            {CMS_NAME, null, "cis-text", "display-ever", null, null, null},
            {CMS_DESCRIPTION, null, "cis-textbox", "display-ever", null, null, null}};
}
