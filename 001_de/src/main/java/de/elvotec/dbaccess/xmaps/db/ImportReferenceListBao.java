package de.elvotec.dbaccess.xmaps.db;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link ImportReferenceList}.
 */
public class ImportReferenceListBao extends BAOBase
{
	/**
	 * @param bindName name the list is stored under
	 */
	public ImportReferenceList newImportReferenceList(String bindName)
	{
		// The bind name becomes the list name, which getBindName then returns.
		ImportReferenceList result = new ImportReferenceListImpl();
		result.setName(bindName);
		return result;
	}
}
