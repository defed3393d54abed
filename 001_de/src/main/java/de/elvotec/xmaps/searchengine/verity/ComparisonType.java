package de.elvotec.xmaps.searchengine.verity;

import de.elvotec.common.revision.RevisionInfo;

/**
 * ComparisonType
 */
@RevisionInfo(name = "$Name: 11.0.0.329_201201102318 $",
              revision = "$Revision: 1.1 $")
public interface ComparisonType
{
    /** Comparison id */
    String BIF_FILE_NAME = "filename";
    /** Comparison id */
    String BIF_TIMESTAMP ="timestamp";
    /** Comparison id */
    String BIF_COLLECTION_INDEX ="collectionIndex";
    /** Comparison id */
    String BIF_COLLECTION_ALIAS ="collectionAlias";
    /** Comparison id */
    String BIF_METHOD = "method";
    /** Comparison id */
    String BIF_ACTION = "action";
    /** Comparison id */
    String BIF_NUM_ENTRIES = "numEntries";
}
