package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Unique URN string of a versioned object.
 */
public interface UniqueUrn extends DAO, XmlViewable
{
	/**
	 * The URN text itself; the implementation keeps it as member 0.
	 */
	String getUrn();

	void setUrn(String value);
}
