/*
 * Builds a CachedBlobChunk purely from entries of the context's parameter map; no session or
 * database is touched here.
 */
package de.elvotec.idea.bb.cache.ons;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.bb.cache.blob.CachedBlobChunk;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 61891 $", name = "$Name: 16.0.0.687_201612052302 $")

public class ContentDataFetcher extends ObjectFetcher {

  public Object fetchObject(ObjectFetchingContext context) {
    // Missing keys become null constructor arguments, and a value of the wrong type throws
    // ClassCastException at its cast.
    Map parameterMap = context.getParameterMap();
    DBIdent dbIdent = (DBIdent) parameterMap.get("dbident");
    Object blobId = parameterMap.get("blobid");
    Integer blobSize = (Integer) parameterMap.get("blobsize");
    String cacheKey = (String) parameterMap.get("cachekey");
    String fileKey = (String) parameterMap.get("filekey");
    CachedBlobChunk cbc = new CachedBlobChunk(dbIdent, fileKey, blobId, blobSize, cacheKey);
    return cbc;
  }

}
