/*
 * Creates a VersionImpl and sets only its URN; the number, change set and lists keep their
 * defaults.
 */
package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link Version}.
 */
public class VersionBao extends BAOBase
{
	public Version newVersion(UniqueUrn urn)
	{
		Version result = new VersionImpl();
		result.setUrn(urn);
		return result;
	}
}
