/*
 * Checks an import base directory by asking the XIMPCONTENT iolet to run CheckImportDirectory on
 * it through the weblet session, reporting the result as a boolean.
 */
package de.elvotec.idea.importcis;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class ImportTaskUtils {
    private final static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    public static boolean checkBasisDirectory(WebletSession session, String baseDirectory) {
        // A null directory returns false without sending any request.
        if (baseDirectory != null) {
            try {
                IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XIMPCONTENT, "CheckImportDirectory", baseDirectory);
                IoletResponse response = session.handleRequest(request);
                // Only an OK response counts as valid; any other response yields false, and so
                // does an exception, which is logged at info level with an empty message.
                if (IoletUtils.isOK(response)) {
                    return true;
                }
            } catch (Exception ex) {
                logLogger.info("", ex);
            }
        }
        return false;
    }
}
