package de.elvotec.idea.message;

import de.elvotec.common.revision.RevisionInfo;

/**
 * this list contains constants for cis specific message codes.
 */
@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public interface MessageCodeConstants {

    // attribute path or attribute not set
    String INTERNAL_ATTWRITE_ERROR = "ATW0001E";

    // password comparison
    String PASSWORD_COMPARE_FAILED = "PWD0001E";

    // connector name already exists
    String CONNECTOR_NAME_EXISTS = "CON0001E";

    // connector name is empty
    String CONNECTOR_NAME_EMPTY = "CON0002E";

    // User is locked by a limit usage
    String USER_LOCKED = "USI0002W";

    // user is locked while update
    String USER_UPDATE_LOCKED = "USI0002E";

    // WSDL failed
    String WS_WSDL_FAILED = "WS0001E";

    // WSDL reload failed
    String WS_WSDL_RELOAD_FAILED = "WS0002E";

    // WSDL invalid
    String WS_WSDL_INVALID = "WS0003E";

    // WSDL no suitable port found
    String WS_WSDL_PORT_MISSING = "WS0004E";

    // WSDL loaded 
    String WS_WSDL_LOADED = "WS0010I";

    // wsdl web method could not be invoked
    String WS_WSDL_ENVELOP_METHOD = "WS0011E";

    // wsdl operation is unknown
    String WS_WSDL_OP_UNKNOWN = "WS0012E";

    // Analyzing Tool unknown
    String WS_ANL_UNKNOWN_TOOL = "ANL0001E";
}
