/*
 * Builds the one-line texts used for progress and report entries of content and content-group
 * items. For example, getContentInfoLine("p1", "/a/b", true) yields "content: p1 : /a/b (Final)".
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.TransportPackageHelper;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentTransportPackageHelper extends TransportPackageHelper {

    /**
     * Private, because the class only offers static methods.
     */
    private ContentTransportPackageHelper() {
    }

    public static String getContentInfoLine(String projectId, String contentPath, boolean finalStatus) {
        String result = "content: " + projectId + " : " + contentPath + " (" + (finalStatus ? "Final" : "Draft") + ")";
        return result;
    }

    public static String getContentGroupInfoLine(String projectId, String groupPath) {
        String result = "contentgroup: " + projectId + " : " + groupPath;
        return result;
    }

}
