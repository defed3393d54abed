/*
 * Holds the session key under which the file upload blob handler is stored.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class FileUploadConstants {

    public static final String SESSION_BLOBHANDLER = "idea.file.blobhandler";

}
