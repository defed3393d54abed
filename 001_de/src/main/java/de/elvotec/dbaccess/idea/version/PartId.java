package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Identifies a changed part of a content version: part type and locale.
 */
public interface PartId extends DAO, XmlViewable
{
	/**
	 * The part type code. PartIdBao lists what each value means.
	 */
	int getPartId();

	void setPartId(int value);

	String getPartExtension();

	void setPartExtension(String value);
}
