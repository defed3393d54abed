package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.TransportPackageHelper;

/**
 * Singleton with a private constructor; the info line method is static and needs no instance.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserTransportPackageHelper extends TransportPackageHelper {

    private UserTransportPackageHelper() {

    }

    private static final UserTransportPackageHelper INSTANCE = new UserTransportPackageHelper();

    public static UserTransportPackageHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Get a String with info about a user.
     *
     * @param userLogin user login to add to the info line
     * @return the user info line
     */
    public static String getUserInfoLine(String userLogin) {
        // E.g. login "jdoe" gives "user:jdoe"; a null login gives "user:null".
        return "user:" + userLogin;
    }


}
