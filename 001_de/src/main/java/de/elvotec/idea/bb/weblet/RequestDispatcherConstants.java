/*
 * Holds one authentication method name and three custom authentication result values, the latter
 * declared as Object though each holds a String.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants used by the request dispatcher.
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class RequestDispatcherConstants {
	
	public static final String AUTH_METHOD_RLS = "RLS";
	
	public static final Object CUSTOM_AUTHENTICATION_RESULT_SUCCESSFULLY = "OK";
	public static final Object CUSTOM_AUTHENTICATION_RESULT_FAILED = "FAILED";
	public static final Object CUSTOM_AUTHENTICATION_RESULT_NEED_MORE_INFORMATION = "401";


}
