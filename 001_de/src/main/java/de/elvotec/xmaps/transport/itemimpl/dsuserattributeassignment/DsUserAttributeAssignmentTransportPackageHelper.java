/*
 * Singleton that formats report and progress lines for this item type; the one instance is created
 * at class load and the private constructor keeps other code from making more.
 */
package de.elvotec.xmaps.transport.itemimpl.dsuserattributeassignment;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.TransportPackageHelper;

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class DsUserAttributeAssignmentTransportPackageHelper extends TransportPackageHelper {
    private static final DsUserAttributeAssignmentTransportPackageHelper INSTANCE = new DsUserAttributeAssignmentTransportPackageHelper();

    public static DsUserAttributeAssignmentTransportPackageHelper getInstance() {
        return INSTANCE;
    }

    private DsUserAttributeAssignmentTransportPackageHelper() {
    }

    /**
     * For Users it returns dsuserattributeassignment:Users.
     */
    public String getDsAttributeAssignmentInfoLine(String attr) {
        return "dsuserattributeassignment:" + attr;
    }
}
