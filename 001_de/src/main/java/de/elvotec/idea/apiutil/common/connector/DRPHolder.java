package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

/**
 * Holder of a document request protocol.
 */
@RevisionInfo(revision = "$Revision: 62605 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface DRPHolder {

    /**
     * access the current DocumentRequestProtocol.
     *
     * @return the instance if there is one else null.
     */
    DocumentRequestProtocol getDocumentRequestProtocol();

    /**
     * forces implementation to get inited, if there are no DRP already.
     *
     * @param context optional context info to intialize the drp.
     * @return new instance if non were present
     */
    DocumentRequestProtocol forceDocumentRequestProtocol(Object context);

    /**
     * Replaces the protocol held by the implementation.
     */
    void setDocumentRequestProtocol(DocumentRequestProtocol documentRequestProtocol);

}
