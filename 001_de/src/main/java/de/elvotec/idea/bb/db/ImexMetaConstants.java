/*
 * Names the metadata file, its XML tag and the default name given to a new ImexMeta.
 */
package de.elvotec.idea.bb.db;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants used by {@link ImexMeta}.
 */
@RevisionInfo(revision = "$Revision: 61891 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ImexMetaConstants {
    public static final String XML_TAG = "rde-idea:meta";
    public static final String METAFILE = "meta.xml";
    public static final String DEFAULT_NAME = "imex meta name";
}
