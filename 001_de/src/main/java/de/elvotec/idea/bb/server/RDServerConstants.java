package de.elvotec.idea.bb.server;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.iolet.support.IoletSession;

/**
 * Class contains global constants for the server side.
 */
@RevisionInfo(revision = "$Revision: 67691 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RDServerConstants {

    /**
     * Private because this class only holds constants.
     */
    private RDServerConstants() {
        // Hide constructor of utility class
    }

    /**
     * Parameters for the internal IDEA methods. As first parameter all methods get the INTERNAL IDEA session within the iolet.
     */
    public final static Class[] METHODPARAM_INTERNAL = {IoletSession.class, IoletRequest.class};
    /**
     * Parameters for the customer API method. As first parameter all methods get the CUSTOMER IDEA AS session within the iolet.
     */
    public final static Class[] METHODPARAM_CUSTOMER = {CoaSession.class, IoletRequest.class};

}
