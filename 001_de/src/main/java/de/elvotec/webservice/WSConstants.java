/*
 * Holds shared names and numbers for the webservice layer: parameter names, the alias for direct
 * iolet calls, command codes and return codes. WSIoletCall uses SESSIONID_PARAMETER when an
 * existing session is attached and REMOTEIP_PARAMETER in init, passing both through setParameter.
 * The other values are plain constants with no behaviour of their own.
 */
package de.elvotec.webservice;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WSConstants {

    // ==================================================================================================
    //
    // Parameters
    //
    // ==================================================================================================

    public static final String WEBLET_PARAM_NAME = "param";

    public static final String IS_RESULT = "result";

    public static final String IS_PROJECTID = "projectID";

    public static final String IS_USERGROUPFILTER = "groupFilter";

    // ==================================================================================================
    //
    // Iolet names
    //
    // ==================================================================================================

    public static final String WSIOLET_CALL_WEBLET = "WSIoletCall"; // webletalias for direct iolet commands

    // ==================================================================================================
    //
    // Webservice parameters
    //
    // ==================================================================================================

    // parameter namings for direct iolet commands ( all prefixed!)
    public static final String IOLET_ALIAS_PARAMETER = "WSC_iolet";

    /**
     * Parameters for direct iolet commands share the "WSC_" prefix so they are kept apart from
     * ordinary iolet parameter names.
     */
    public static final String METHOD_PARAMETER = "WSC_method";

    /**
     * WSIoletCall.setSessionID stores the accepted session id under this name.
     */
    public static final String SESSIONID_PARAMETER = "WSC_sessionid";

    public static final String DEFAULT_PARAMETER = "WSC_default";

    public static final String USER_PARAMETER = "WSC_user";

    /**
     * WSIoletCall.init stores the client address taken from the current Axis HTTP request under
     * this name.
     */
    public static final String REMOTEIP_PARAMETER = "WSC_remoteip";

    public static final String WEBLET_COMMAND_NAME = "command";

    // direct iolet commands for webletcommand WEBLET_COMMAND_NAME:

    public static final int WSCOMMAND_EXECUTE = 0;

    /**
     * Values for the command parameter: 0 executes, 1 sets the user, 2 invalidates the session.
     */
    public static final int WSCOMMAND_SETUSER = 1;

    public static final int WSCOMMAND_INVALIDATE_SESSION = 2;

    // ==================================================================================================
    //
    // WEBSERVICE RETURNCODES
    //
    // ==================================================================================================

    public static final int RETURN_INTERNAL_ERROR = -999;

    /**
     * Error codes are negative and run upward from -999; only RETURN_SUCCESS is zero, so a caller
     * can treat any negative code as a failure.
     */
    public static final int RETURN_INVALID_SESSION = -998;

    public static final int RETURN_ATTACHMENT_COUNT_ERROR = -997;

    public static final int RETURN_INVALID_PARAMETERS = -996;

    public static final int RETURN_SUCCESS = 0;
}
