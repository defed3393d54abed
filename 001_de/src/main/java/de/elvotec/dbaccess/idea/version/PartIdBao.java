package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link PartId}. Part types: 0 metadata, 1 constraints, 2 attributes of a
 * locale, 3 events, 4 content data of a locale, 5 attributes of all locales.
 */
public class PartIdBao extends BAOBase
{
	/**
	 * @param partExtension the locale string for locale bound parts, else null
	 */
	public PartId newPartId(int partId, String partExtension)
	{
		// The values are stored unchecked, so a part type outside 0 to 5, or an extension that
		// does not fit the part type, is accepted.
		PartId result = new PartIdImpl();
		result.setPartId(partId);
		result.setPartExtension(partExtension);
		return result;
	}
}
