package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link BlobContentData}.
 */
public class BlobContentDataBao extends BAOBase
{
	public BlobContentData newBlobContentData()
	{
		BlobContentData result = new BlobContentDataImpl();
		long now = System.currentTimeMillis();
		result.setCreationTime(now);
		result.setLastUpdateTime(now);
		return result;
	}
}
