package de.elvotec.idea.blob;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Holds constants which are used by BlobContentWeblet.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class BlobContentWebletConstants {

    /**
     * BLOB parameter in reddot-player scid ({@value}).
     */
    public static final String SCID_BLOB = "xmaps.blob";

    /** Name of parameter.*/
    public static final String PARAM_NAME = "txName";
    /** Name of parameter for locale.*/
    public static final String PARAM_LOCALE = "txLocale";
    /** Name of parameter for mime type.*/
    public static final String PARAM_MIME_TYPE = "txMimeType";
    /** Name of session attribute to store blob, {@link #PARAM_NAME} as key.*/
    public static final String SESSION_BLOB = "xmaps.session.blob";
    /** Name of session attribute for blob setname.*/
    public static final String SESSION_BLOB_SET = "xmaps.session.blob.set";
}
