/*
 * Creates a UniqueUrnImpl and sets the given URN on it through the interceptor chain.
 */
package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link UniqueUrn}.
 */
public class UniqueUrnBao extends BAOBase
{
	public UniqueUrn newUniqueUrn(String urn)
	{
		UniqueUrn result = new UniqueUrnImpl();
		result.setUrn(urn);
		return result;
	}
}
