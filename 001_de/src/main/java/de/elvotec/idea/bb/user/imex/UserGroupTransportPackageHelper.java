/*
 * Singleton helper for user-group transport packages, with a private constructor and a shared
 * INSTANCE. It builds the "usergroup:" line that export uses as both its progress detail and its
 * report entry.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.TransportPackageHelper;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserGroupTransportPackageHelper extends TransportPackageHelper {

    private UserGroupTransportPackageHelper() {
    }

    private static final UserGroupTransportPackageHelper INSTANCE = new UserGroupTransportPackageHelper();

    public static UserGroupTransportPackageHelper getInstance() {
        return INSTANCE;
    }

    public static String getUserGroupInfoLine(String usergroup) {
        return "usergroup:" + usergroup;
    }
}
