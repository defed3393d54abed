package de.elvotec.xmaps.transport.itemimpl.dsuserfieldassignment;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.TransportPackageHelper;

/**
 * Liefert die Meldungen für den Transport von DS-Feldzuordnungen.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DsUserFieldAssignmentTransportPackageHelper extends TransportPackageHelper {

    private static final DsUserFieldAssignmentTransportPackageHelper INSTANCE =
            new DsUserFieldAssignmentTransportPackageHelper();

    /**
     * Liefert die einzige Instanz des {@link DsUserFieldAssignmentTransportPackageHelper}
     *
     * @return Einzige Instanz des {@link DsUserFieldAssignmentTransportPackageHelper}
     */
    public static DsUserFieldAssignmentTransportPackageHelper getInstance() {
        return INSTANCE;
    }

    private DsUserFieldAssignmentTransportPackageHelper() {
    }

    /**
     * Liefert die Report-Zeile für die übergebene Attributzuordnung.
     */
    public String getDsAttributeAssignmentInfoLine(String attr) {
        // Example: for "myField" the report line is "dsuserfieldassignment:myField".
        return "dsuserfieldassignment:" + attr;
    }

}
