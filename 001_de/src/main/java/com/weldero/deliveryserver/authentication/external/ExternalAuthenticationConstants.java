/*
 * Defines the configuration path, parameter names and dialog table for the external authentication
 * settings.
 */
package com.weldero.deliveryserver.authentication.external;

import com.weldero.deliveryserver.authentication.UserRegistrationConstants;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Class to hold constants for external authentication.
 *
 */

@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ExternalAuthenticationConstants {

    /**
     * Constants for External authentication
     */
    public static final String EXTERNALAUTHENTICATION_PATH = "reddot.idea.auth.externalauthentication";

    public static final String EXTERNALAUTHENTICATION_TAB_GENERAL = "externalauthentication-tab-general";

    public static final String AUTH_EXTERNAL_USERREGISTRATION_NAME = "registration";

    public static final String DESCRIPTION = "description";

    public static final String ACTIVE = "active";

    public static final String ATTRVALUE = "attrvalue";

    public static final String DS_CONSTRAINTS = "ds-constraints";

   public static final String CONSTRAINTS_DATA_DIALOG_NAME ="constraints-data-dialog-name";

    public static final String DIRECTORYSERVICE = "directoryservice";



    private ExternalAuthenticationConstants() {
    }

    /**
     * Rows use the same seven-entry layout as the user registration tables, with the last entry
     * naming the tab. ACTIVE defaults to true, and ATTRVALUE defaults to EXT, the value
     * ExternalAuthentication passes on as attrvalue. The last two rows are sub-dialogues whose
     * names equal the userconfiguration and ds-constraints prefixes that
     * ExternalAuthenticationConfiguration reads as sub-trees; their tab entry carries a leading #,
     * unlike the plain fields.
     */
    public static final String EXTERNALAUTHENTICATION_PARAMETERS[][] = new String[][]{
            {DESCRIPTION, null, "cis-textbox", "display-ever", null, null, EXTERNALAUTHENTICATION_TAB_GENERAL},
            {ACTIVE, null, "cis-checkbox", "display-ever", "true", ACTIVE, EXTERNALAUTHENTICATION_TAB_GENERAL},
            {ATTRVALUE, null, "cis-text", "display-ever", "EXT", null, EXTERNALAUTHENTICATION_TAB_GENERAL},
            {DIRECTORYSERVICE, null, "cis-dyn-selectbox", "display-ever", "", null, EXTERNALAUTHENTICATION_TAB_GENERAL},
            {UserRegistrationConstants.USERCONFIGURATION, null, "cis-subdialogue", "display-ever", null, UserRegistrationConstants.USERCONFIGURATION_GENERAL_DIALOGNAME, "#"+EXTERNALAUTHENTICATION_TAB_GENERAL},
             {DS_CONSTRAINTS, null, "cis-subdialogue", "display-ever", null, CONSTRAINTS_DATA_DIALOG_NAME, "#"+EXTERNALAUTHENTICATION_TAB_GENERAL},

    };

}
