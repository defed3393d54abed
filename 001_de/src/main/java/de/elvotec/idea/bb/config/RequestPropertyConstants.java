/*
 * Layout tables for request and session-rule settings of a project, in the same seven-column row
 * layout as the other constant interfaces here. The main table holds checkboxes and dialogue rows.
 * Each dialogue row names a sub-list through a "*-sel-name" or "request-controller-name" string in
 * its sixth column. The smaller tables define the text fields of those sub-list entries. The
 * interface extends AttributeConstants and CommonRequestPropertyConstants, so implementers also
 * see their constants.
 */
package de.elvotec.idea.bb.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public interface RequestPropertyConstants extends AttributeConstants, CommonRequestPropertyConstants
{
    /**
     * Seven checkboxes start as "false". All rows sit on the "prj-tab-sessionrules" tab except the
     * last, whose tab column is "#REQUEST_PROP_URLCONTROLLER".
     */
    String[][] REQUEST_PROP_PARAMETERS =
            {
                    {"floating-sessions-allow", null, "cis-checkbox", "display-ever", "false", null, "prj-tab-sessionrules"},
                    {"floating-sessions-allowwithjsessionid", null, "cis-checkbox", "display-ever", "false", null, "prj-tab-sessionrules"},
                    {"floating-sessions-noparallelrequest", null, "cis-checkbox", "display-ever", "false", null, "prj-tab-sessionrules"},
                    {"sessionrules-initialize-anonymous", null, "cis-checkbox", "display-ever", "false", null, "prj-tab-sessionrules"},
                    {"sessionrules-anonymous-only", null, "cis-checkbox", "display-ever", "false", null, "prj-tab-sessionrules"},
                    {"sessionrules-criterion-ip", null, "cis-checkbox", "display-ever", "false", null, "prj-tab-sessionrules"},
                    {"sessionrules-criterion-jsessionid", null, "cis-checkbox", "display-ever", "false", null, "prj-tab-sessionrules"},
                    {"header-sel-entry", null, "cis-dyndialogue", "display-ever", null, "header-sel-name", "prj-tab-sessionrules"},
                    {"cookie-sel-entry", null, "cis-dyndialogue", "display-ever", null, "cookie-sel-name", "prj-tab-sessionrules"},
                    {"requestparam-sel-entry", null, "cis-dyndialogue", "display-ever", null, "requestparam-sel-name", "prj-tab-sessionrules"},
                    {"servletsession-sel-entry", null, "cis-dyndialogue", "display-ever", null, "servletsession-sel-name", "prj-tab-sessionrules"},
                    {"weblet-sel-entry", null, "cis-dyndialogue", "display-ever", null, "weblet-sel-name", "prj-tab-sessionrules"},
                    {"request-controller-entry", null, "cis-dyndialogue", "display-ever", null, "request-controller-name", "#REQUEST_PROP_URLCONTROLLER"}
            };

    /**
     * Each selection table from here on has one text field for the name to match: header, cookie,
     * servlet session, request parameter or weblet.
     */
    String[][] HEADER_SELECTION =
        {
                {"header-sel-headername", null, "cis-text", "display-ever", null, null, null},
        };

    String[][] COOKIE_SELECTION =
        {
                {"cookie-sel-cookiename", null, "cis-text", "display-ever", null, null, null}
        };

    String[][] SERVLETSESSION_SELECTION =
        {
                {"servletsession-sel-servletsessionname", null, "cis-text", "display-ever", null, null, null}
        };

    String[][] REQUESTPARAM_SELECTION =
        {
                {"requestparam-sel-requestparamname", null, "cis-text", "display-ever", null, null, null}
        };
    String[][] WEBLET_SELECTION =
        {
                {"weblet-sel-webletname", null, "cis-text", "display-ever", null, null, null}
        };


    /**
     * Two text fields per request-controller entry, keyed "request-controller-reqgex" and
     * "request-controller-pattern" exactly as spelled.
     */
    String[][] URLCONTROLLER_SELECTION =
        {
                {"request-controller-reqgex", null, "cis-text", "display-ever", null, null, null},
                {"request-controller-pattern", null, "cis-text", "display-ever", null, null, null}
        };

}
