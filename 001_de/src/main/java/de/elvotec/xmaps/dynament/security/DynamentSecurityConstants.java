/*
 * Shared constants for the dynament security feature. It holds the node names of the security
 * attribute tree, the two security type codes and the four relation type codes. It also defines
 * three String[][] tables whose rows each start with one of those node names, followed by widget
 * kinds such as cis-textbox and the tab action string.
 */
package de.elvotec.xmaps.dynament.security;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

/**
 * If constants should be shared between different classes within the same package, then this file should be used.
 */
@RevisionInfo(revision = "$Revision: 64407 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface DynamentSecurityConstants extends AttributeConstants
{

  public static final String DYNAMENT_NAMES = "xsecurity_dynament_names";

  public static final String CHANGED_PARAMETRS = "xsecurity_changed_parameters";
  public static final String SESSION_SELECTED_SECURITY = "session_xsecurity_selected";

  /**
   * Security type codes. DynamentSecurityDeclaration.getType returns one of these when the stored
   * type string parses to 1 or 2; the parse fallback 0 matches neither.
   */
  public static final int SECURITY_TYPE_EXCLUDE_DYNAMENTS = 1;
  public static final int SECURITY_TYPE_INCLUDE_DYNAMENTS = 2;

  // attribute names
  static final String DYNAMENTS_SECURITY = "dynament_security";
  static final String SECURITY_DESCRIPTION = "description";
  static final String SECURITY_TYPE = "security_type";
  static final String SECURITY_EXCLUDINGS = "security_excludings";
  static final String SECURITY_EXCLUDING_NAMES = "security_excluding_names";
  static final String SECURITY_PARAMETER = "security_parameter";
  static final String SECURITY_PARAMETER_NAMES = "security_parameter_names";
  static final String CONSTRAINTS = "constraints";
  static final String DYN_CONSTRAINTS = "dyn_constraints";
  static final String DYNAMENT = "dynament";
  static final String ROLES = "roles";
  static final String USERGROUP = "usergroup";
  static final String DYN_PARAMETR = "dyn_parameter";
  static final String PATTERN = "pattern";
  static final String RELATION_TYPE = "relation_type";

  /**
   * These codes equal the option values "0" to "3" in SECURITY_PARAMETER_NAME, so a change to one
   * side needs the same change on the other.
   */
  static final int REL_TYPE_EQUAL = 0;
  static final int REL_TYPE_CONTAINS = 1;
  static final int REL_TYPE_MATCH = 2;
  static final int REL_TYPE_CONTAINS_MATCH = 3;

  static final String SECURITY_TABULATOR_ACTION = "security-tab-action";

  static final String SECURITY_PARAMS_NAME = "SECURITY_PARAMS";
  /**
   * SECURITY_TYPE has two rows, one per selectable value: 1 (exclude) with label "all" and 2
   * (include) with label "none". The excludings row nests the SECURITY_EXCLUDING_NAMES dialogue,
   * and its tab action is the only one prefixed with "#".
   */
  static final String[][] SECURITY_PARAMS = new String[][] {
      { SECURITY_DESCRIPTION, null, "cis-textbox", "display-ever", null, null, SECURITY_TABULATOR_ACTION },
      { SECURITY_TYPE, null, "cis-selectbox", "display-ever", Integer.toString(SECURITY_TYPE_EXCLUDE_DYNAMENTS), "all",
          SECURITY_TABULATOR_ACTION },
      { SECURITY_TYPE, null, "cis-selectbox", "display-ever", Integer.toString(SECURITY_TYPE_INCLUDE_DYNAMENTS), "none",
          SECURITY_TABULATOR_ACTION },
      { CONSTRAINTS, null, "cis-textbox", "display-ever", null, null, SECURITY_TABULATOR_ACTION },
      { SECURITY_EXCLUDINGS, null, "cis-dyndialogue", "display-ever", null, SECURITY_EXCLUDING_NAMES,
          "#" + SECURITY_TABULATOR_ACTION } };

  /**
   * Rows for one excluding entry. ROLES appears twice: once as text and once as a button that
   * invokes self::doSelectRoles. The parameter row nests the SECURITY_PARAMETER_NAMES dialogue.
   */
  static final String[][] SECURITY_EXCLUDING_NAME = new String[][] {
      { DYNAMENT, null, "cis-dyn-selectbox_event", "display-ever", null, null, SECURITY_TABULATOR_ACTION },
      { ROLES, null, "cis-text", "display-ever", null, null, SECURITY_TABULATOR_ACTION },
      { ROLES, "self::doSelectRoles", "cis-param-button", "display-ever", "select", "Select",
          SECURITY_TABULATOR_ACTION },
      { SECURITY_PARAMETER, null, "cis-dyndialogue", "display-ever", null, SECURITY_PARAMETER_NAMES,
          SECURITY_TABULATOR_ACTION }, };

  /**
   * Rows for one parameter rule. The pattern uses the notrim text widget, so surrounding spaces
   * survive input, and each relation option carries one REL_TYPE code as its value.
   */
  static final String[][] SECURITY_PARAMETER_NAME = new String[][] {
      { DYN_PARAMETR, null, "cis-dyn-selectbox", "display-ever", null, null, SECURITY_TABULATOR_ACTION },
      { PATTERN, null, "cis-text-notrim", "display-ever", null, null, SECURITY_TABULATOR_ACTION },
      { RELATION_TYPE, null, "cis-option", "display-ever", "0", "equal", SECURITY_TABULATOR_ACTION },
      { RELATION_TYPE, null, "cis-option", "display-ever", "1", "contains", SECURITY_TABULATOR_ACTION },
      { RELATION_TYPE, null, "cis-option", "display-ever", "2", "match", SECURITY_TABULATOR_ACTION },
      { RELATION_TYPE, null, "cis-option", "display-ever", "3", "contains_match", SECURITY_TABULATOR_ACTION } };

}
