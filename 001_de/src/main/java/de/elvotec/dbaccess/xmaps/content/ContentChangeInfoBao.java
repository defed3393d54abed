/*
 * Creates change records, each a new ContentChangeInfoImpl.
 */
package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link ContentChangeInfo}.
 */
public class ContentChangeInfoBao extends BAOBase
{
	public ContentChangeInfo newContentChangeInfo()
	{
		return new ContentChangeInfoImpl();
	}
}
