/*
 * Thrown by WSIoletCall.setSessionID when no session matches the id, the session has no user, or
 * the user fails the role check.
 */
package de.elvotec.webservice;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class InvalidSessionException extends Exception {
    private static final long serialVersionUID = 8812670194461121344L;

    public InvalidSessionException(String sMsg) {
        super(sMsg);
    }
}
