/*
 * Holds the session key under which a user's cancel URL is stored.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61885 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class AdministratorMenuConstants {

    // session entries
    public static final String SESSION_USER_CANCEL_URL = "session.user.cancel.url";

}
