package de.elvotec.idea.bb.cache.blob;

import de.elvotec.common.revision.RevisionInfo;

/**
 * All constants that are needed to handle chunked blob streams.
 */
@RevisionInfo(
	revision = "$Revision: 61735 $"
, name = "$Name: 16.0.0.687_201612052302 $"
)
public class ChunkedBlobStreamConstants
{
  /**
   * The ident of the database is handled in parameter name 'dbident'.
   */
  public static final String PARAM_DBIDENT = "dbident";
  
  /**
   * The pos of the chunk start in blob name 'chunkstartpos'.
   */
  public static final String PARAM_CHUNKSTARTPOS = "chunkstartpos";
  
  /**
   * The size the chunk in parameter name 'chunksize'.
   */
  public static final String PARAM_CHUNKSIZE = "chunksize";
  
  /**
   * The total size the blob in parameter name 'blobsize'.
   */
  public static final String PARAM_BLOBSIZE = "blobsize";
  
  /**
   * The id of the blob in parameter name 'blobid'.
   */
  public static final String PARAM_BLOBID = "blobid";
  
  /**
   * The key of the cache to find blob content chunks.
   */
  public static final String PARAM_CACHEKEY = "cachekey";

  /**
   * The key of content namer entry to find blob content chunks.
   */
  public static final String PARAM_CONTENT_ONS_ENTRY = "contentonsentry";

  /**
   * Optional file key outof filestore.
   */
  public static final String PARAM_FILEKEY = "filekey";

}
