package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link AttributeImexInfo}, the import/export settings stored for an attribute
 * path under the bind name "attrimexinfo:" + path.
 */
public class AttributeImexInfoBao extends BAOBase
{
	/** Prefix of the bind names. */
	public static final String BIND_NAME_PREFIX = "attrimexinfo:";

	/**
	 * A null path gives the bare prefix. For example, path "a/b" gives "attrimexinfo:a/b".
	 */
	public static String getBindName(String attributePath)
	{
		return BIND_NAME_PREFIX + (attributePath == null ? "" : attributePath);
	}

	/**
	 * The bind name is derived from the path only here. A later setAttributePath does not update
	 * it.
	 */
	public AttributeImexInfo newAttributeImexInfo(String attributePath, int exportMode, int importMode, int dbImportMode)
	{
		AttributeImexInfoImpl result = new AttributeImexInfoImpl();
		result.setAttributePath(attributePath);
		result.setBindName(getBindName(attributePath));
		result.setExportMode(exportMode);
		result.setImportMode(importMode);
		result.setDbImportMode(dbImportMode);
		return result;
	}
}
