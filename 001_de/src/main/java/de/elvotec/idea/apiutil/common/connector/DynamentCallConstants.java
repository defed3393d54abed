/*
 * Holds names for dynament calls: response parameter keys for the protocol and result, and the
 * content name placed in the processing context.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants used for dcall
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentCallConstants {

    public static final String PARAM_DOCUMENT_REQUEST_PROTOCOL = "documentRequestProtocol";
    public static final String PARAM_DYNAMENT_RESULT = "dynamentResult";
    public static final String CONTENT_NAME = "DynamentCall";

}
