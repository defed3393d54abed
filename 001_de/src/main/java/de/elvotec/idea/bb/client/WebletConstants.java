package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class WebletConstants {

    private WebletConstants() {
    }


    /**
     * alle Daten Verlangt nach eben dies - allen Daten aus dem Request
     */
    public static final int CALLWEBLET_USERDEFINED = 1;

    /**
     * nur die Headerdaten Verlangt nach eben dies - allen Headern aus dem Request
     */
    public static final int CALLWEBLET_HTTPHEADER = 2;

}
