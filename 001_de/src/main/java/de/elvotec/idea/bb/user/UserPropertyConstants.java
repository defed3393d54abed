/*
 * Holds a table of user property descriptors as a public constant, plus the table's own field name
 * as a string; all other constants come from the inherited class and interface. Each row of
 * USER_PROP_PARAMETERS is a seven-element string array read by position, in the column order
 * listed inside the initializer. A new row must therefore keep all seven slots and put null where
 * a column has no value.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

/**
 * User property constants
 *  
 */
@RevisionInfo(revision = "$Revision: 1.13 $", name = "$Name: 11.0.0.329_201201102318 $")
public class UserPropertyConstants extends CommonUserPropertyConstants implements AttributeConstants {

    public static final String USER_PARAMS_NAME = "USER_PROP_PARAMETERS";

    /**
     * Only the enabled row gives an internal name that differs from its XML name; every other row
     * leaves that slot null. The four checkbox rows carry the string "false" from
     * Boolean.FALSE.toString() as their value addition, while text, selectbox and dialogue rows
     * carry null. The rows fall into three client tabs: general, targeting and password.
     */
    public static final String[][] USER_PROP_PARAMETERS = {
            // {xmlPropertyName, intPropertyName, clientUIType, clientSyncMethod, clientValueAddition, namespace, clientTabId}
            {"cookies.auth-cookie", null, "cis-checkbox", "display-ever", Boolean.FALSE.toString(), "cookie", "user-tab-general"},
            {"cookies.auth-sso-cookie", null, "cis-checkbox", "display-ever", Boolean.FALSE.toString(), "", "user-tab-general"},
            {"enabled", "cookies.enabled", "cis-checkbox", "display-ever", Boolean.FALSE.toString(), "", "user-tab-general"},
            {"cookies.sessionid-cookie", null, "cis-checkbox", "display-ever", Boolean.FALSE.toString(), "", "user-tab-general"},
            {"cookies.sessionid-cookie-format", null, "cis-text", "display-ever", null, null, "user-tab-general"},
            {"cookies.sessionid-cookie-path", null, "cis-text", "display-ever", null, null, "user-tab-general"},
            {"cookies.auth-cookie-format", null, "cis-text", "display-ever", null, null, "user-tab-general"},
            {"cookies.auth-cookie-path", null, "cis-text", "display-ever", null, null, "user-tab-general"},
            {"cookies.auth-cookie-maxage", null, "cis-text", "display-ever", null, null, "user-tab-general"},
            {"cookies.cookie-path", null, "cis-text", "display-ever", null, null, "user-tab-general"},

            {"targets", null, "cis-dyndialogue", "display-ever", null, "targets_name", "user-tab-targeting"},

            {"password_number", null, "cis-text", "display-ever", null, null, "user-tab-password"},
            {"password_validrules", null, "cis-dyn-selectbox", "display-ever", null, null, "user-tab-password"},
            {"password_validity", null, "cis-text", "display-ever", null, null, "user-tab-password"},
    };
}
