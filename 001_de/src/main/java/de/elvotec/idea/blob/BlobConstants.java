package de.elvotec.idea.blob;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Class to hold constants used for BLOB's.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class BlobConstants {

    /**
     * HTTP parameter for a blob description.
     */
    public static final String TEXT_DESCRIPTION = "txDescription";

    /**
     * HTTP parameter for a blob name.
     */
    public static final String PARAM_NAME = "txName";

    /**
     * HTTP parameter for a blob set.
     */
    public static final String PARAM_SESSION = "bySession";

    /**
     * HTTP parameter to indicate whether the blob or blob set
     * should be exported with exported assets or link to the database.
     *
     * Note: this parameter indicates that the asset should not to be exported
     * with exported assets.
     *
     */
    public static final String PARAM_NORESOLVE = "noResolve";

    /**
     * Name of the session attribute for the current BLOB set.
     */
    public static final String SESSION_BLOB = "idea.ibr.blob";
}
