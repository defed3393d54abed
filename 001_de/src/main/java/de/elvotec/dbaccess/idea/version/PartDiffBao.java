package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link PartDiff}.
 */
public class PartDiffBao extends BAOBase
{
	/**
	 * @param partExtension the locale string for locale bound parts, else null
	 */
	public PartDiff newPartDiff(int partId, String partExtension)
	{
		// Neither value is checked, and the data stays null until setData is called.
		PartDiff result = new PartDiffImpl();
		result.setPartId(partId);
		result.setPartExtension(partExtension);
		return result;
	}
}
