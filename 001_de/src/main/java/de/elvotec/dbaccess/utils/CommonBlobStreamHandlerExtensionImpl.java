/*
 * Provides an InputStream for a BLOB by delegating to the static BlobStreamHandler.getStream. This
 * class adds no state or checks of its own.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.idea.bb.cache.blob.BlobStreamHandler;
import de.elvotec.idea.bb.cache.blob.CommonBlobStreamHandlerExtension;

import java.io.InputStream;

@RevisionInfo(
    revision = "$Revision: 65591 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class CommonBlobStreamHandlerExtensionImpl implements CommonBlobStreamHandlerExtension {
    @Override
    public InputStream getStream(BLOB blob) {
        return BlobStreamHandler.getStream(blob);
    }
}
