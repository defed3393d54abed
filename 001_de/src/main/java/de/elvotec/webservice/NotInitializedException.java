/*
 * Thrown by WSIoletCall.execute when it is called before init has created the iolet request.
 */
package de.elvotec.webservice;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class NotInitializedException extends Exception {
    private static final long serialVersionUID = 807031372088210827L;

    public NotInitializedException() {
        super();
    }

}
