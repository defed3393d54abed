package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;

/**
 * Management of variablesEntries for processing. The management contains a singleton DocumentRequestProtocol Object.
 */

@RevisionInfo(revision = "$Revision: 62605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProcessingContext extends ValueContext {

    /**
     * Owner passed to the factory when a protocol must be created; stays null until a non-null
     * protocol has been set.
     */
    private Object owner = null;
    private DocumentRequestProtocol drp = null;

    /****************************************************************************
     *  Public Methods
     *****************************************************************************/

    /**
     * This method always returns the DocumentRequestProtocol Object currently held by the processing context or null
     */
    public final DocumentRequestProtocol getDocumentRequestProtocol() {
        return drp;
    }

    /**
     * This method sets the DocumentRequestProtocol for this context and takes over its owner.
     */
    public final void setDocumentRequestProtocol(DocumentRequestProtocol aDRP) {
        // A null DRP clears the protocol but keeps the previous owner, so a later
        // forceDocumentRequestProtocol creates the new protocol for that owner.
        drp = aDRP;
        if (drp != null) {
            owner = aDRP.getOwner();
        }
    }

    /**
     * This method makes sure that a DRP Object is held by the processing context. If no DRP Object exists one is created.
     */
    public final DocumentRequestProtocol forceDocumentRequestProtocol() {

        // Lazily creates the protocol once; later calls return the same instance until it is
        // replaced or set to null.
        if (drp == null) {

            drp = DocumentRequestProtocolFactory.newInstance(owner);

        }

        return drp;
    }

    @Override
    public void reportToLog() {
        super.reportToLog();
    }

}
