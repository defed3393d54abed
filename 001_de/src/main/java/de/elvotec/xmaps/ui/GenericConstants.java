/*
 * Shared constant names for the generic configuration UI: the domain ids, the attribute keys, the
 * value type codes, the default tabulator and the names of the reflective ordering methods.
 * Interface fields are implicitly public static final, so the explicit modifiers on some of them
 * change nothing. GENERIC_PARAMS lists three fixed parameters as rows of strings.
 */
package de.elvotec.xmaps.ui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

@RevisionInfo(revision = "$Revision: 66770 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface GenericConstants extends AttributeConstants {

  /**
   * domain of the generic driver configurations
   */
  String GENERIC_DOMAIN                = "reddot.idea.generic";

  /**
   * Domain id for search engine configurations, nested under GENERIC_DOMAIN by its dotted prefix.
   */
  String GENERIC_SEARCH_ENGINE_DOMAIN  = "reddot.idea.generic.search_engine";

  /**
   * domain id of the repository
   */
  String GENERIC_REPOSITORY_DOMAIN     = "reddot.idea.repository";

  /**
   * name of the modeled port attributes for these domains in xml definition
   */
  String SERVERS                       = "servers";     //$NON-NLS-1$

  String LAST_ID                       = "lastID";      //$NON-NLS-1$

  String SESSION_CONFIGURATION         = "session_iguiw_configuration"; //$NON-NLS-1$
  String DATA_ROW                      = "data_row_";
  String GEN_DESCRIPTION               = "description";
  String GEN_QUELLE                    = "gen_quelle";
  String GEN_LABEL                     = "gen_label";
  String GEN_ACTIVE                    = "gen_active";

  /**
   * Suffix of button id
   */
  String BUTTON_SUFFIX                 = "_Button";

  String ATTR_DEFINITION               = "definition";
  String ATTR_CONTROLLER               = "controller";
  String ATTR_VALUE_TYPE               = "value_type";
  String ATTR_VALID_VALUE              = "valid_value";
  String ATTR_CHECKED_VALUE            = "checked_value";
  String ATTR_REQUIRED_VALUE           = "required_value";
  String ATTR_INT_MAX                  = "int_max";
  String ATTR_INT_MIN                  = "int_min";
  String ATTR_OPTION_LIST              = "option_list";

  /**
   * Value type codes; GenericServiceConfiguration sets TYPE_INT on text controllers for int and
   * Integer properties.
   */
  int    TYPE_STRING                   = 0;
  int    TYPE_INT                      = 1;
  int    TYPE_BOOLEAN                  = 2;

  /**
   * Tabulator name given to all top-level properties of a configuration bean; nested beans get
   * tabulators named "tab" plus the property name instead.
   */
  public static final String GENERIC_TABULATOR_GENERAL = "generic-tab-general";

  /**
   * Name of a public no-argument method that a configuration class may declare to return a
   * String[] of item ids in display order; sortDialogDefinitionList looks it up by reflection.
   */
  static final String METHODNAME_UI_ORDER = "UI_ORDER";

  /**
   * Name of a public no-argument method returning a String[] of item ids that
   * sortDialogDefinitionList drops from the sorted dialog.
   */
  static final String METHODNAME_HIDDEN_FIELDS = "HIDDEN_FIELDS";

  /**
   * Each row holds seven entries: parameter name, null, control type, display mode, null, null and
   * tabulator; all three rows sit on the general tabulator and differ in control type and display
   * mode.
   */
  public static final String[][] GENERIC_PARAMS = {
      {
          GEN_DESCRIPTION,
          null,
          "cis-textbox",
          "display-ever",
          null,
          null,
          GENERIC_TABULATOR_GENERAL
      },
      {
          GEN_QUELLE,
          null,
          "cis-text",
          "display-never",
          null,
          null,
          GENERIC_TABULATOR_GENERAL
      },
      {
          GEN_LABEL,
          null,
          "cis-text",
          "display-readonly",
          null,
          null,
          GENERIC_TABULATOR_GENERAL
      }
  };
}
