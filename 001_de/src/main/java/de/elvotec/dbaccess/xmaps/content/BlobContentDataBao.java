package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.idea.blob.BLOB;

/**
 * Business logic of {@link BlobContentData}.
 */
public class BlobContentDataBao extends BAOBase
{
	public BlobContentData newBlobContentData()
	{
		BlobContentData result = new BlobContentDataImpl();
		// One timestamp for both, so a new object's creation and last update times are equal.
		long now = System.currentTimeMillis();
		result.setCreationTime(now);
		result.setLastUpdateTime(now);
		return result;
	}

	/**
	 * @return new binary data stored in the given BLOB
	 */
	public BlobContentData newBlobContentData(BLOB blob)
	{
		BlobContentData result = newBlobContentData();
		result.setBlob(blob);
		return result;
	}
}
