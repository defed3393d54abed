/*
 * Sends one HaveTransportDifferences request for a file to the XDIFF iolet through a weblet
 * session and reduces the reply to a boolean; any exception yields false.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.logging.api.Logger;

/**
 * Class which can be used to do operations which rely on a web
 * component (i.e. weblet) session being available.
 * 
 */
@RevisionInfo(
        revision = "$Revision: 1.1 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public class ListComponentWebletUtils {

    /**
     * Returns true only when the session hands back a response whose isOK() is true; fileName is
     * the request's only parameter.
     */
    public static boolean haveWebComponentDifferences(WebletSession session, String fileName, Logger packagesLogger) {
        boolean result = false;
        try {
            IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XDIFF, "HaveTransportDifferences", fileName);
            IoletResponseImpl response = session.handleRequest(request);
            result = response.isOK();
        } catch (Exception ex) {
            // With a null logger the exception is swallowed without any trace, and false is still
            // returned.
            if (packagesLogger != null) {
                packagesLogger.log("Unexpected exception while getting transport item encryption status, selectedArchiveName={}", ex, new Object[]{fileName});
            }
        }
        return result;
    }
}
