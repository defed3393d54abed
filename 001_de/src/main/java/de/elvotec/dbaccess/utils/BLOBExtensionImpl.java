/*
 * Serves the BLOB extension by passing every read and write straight to the matching BlobUtils
 * overload, with no checks or state of its own.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.blob.BLOBExtension;
import de.elvotec.dbsupport.jdo.helper.BlobData;
import de.elvotec.idea.blob.BlobUtils;

import java.io.UnsupportedEncodingException;

@RevisionInfo(
    revision = "$Revision: 65591 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class BLOBExtensionImpl implements BLOBExtension{
    @Override
    public byte[] getData(BLOB bLOB) {
        return BlobUtils.getData(bLOB);
    }

    @Override
    public void setData(BLOB bLOB, String newValue, String encoding) throws UnsupportedEncodingException {
        // The encoding name goes to BlobUtils unchanged. Any UnsupportedEncodingException it
        // raises passes on to the caller.
        BlobUtils.setData(bLOB, newValue, encoding);
    }

    @Override
    public void setData(BLOB blob, BlobData data) {
        BlobUtils.setData(blob, data);
    }

    @Override
    public void setData(BLOB contentBlob, byte[] toByteArray) {
        BlobUtils.setData(contentBlob, toByteArray);
    }
}
