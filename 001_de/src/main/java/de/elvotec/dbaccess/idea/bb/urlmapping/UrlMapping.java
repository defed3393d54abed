package de.elvotec.dbaccess.idea.bb.urlmapping;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Mapping of a request path to another path or weblet.
 */
public interface UrlMapping extends DAO, XmlViewable
{
	String getPathFrom();

	void setPathFrom(String value);

	String getPathTo();

	void setPathTo(String value);

	String getWebletTo();

	void setWebletTo(String value);

	/**
	 * A primitive, so a mapping not made through UrlMappingBao starts inactive until
	 * setActive(true).
	 */
	boolean getActive();

	void setActive(boolean value);

	/**
	 * @return the guid the mapping was created for (e.g. by an import), null if none
	 */
	String getGuid();

	void setGuid(String value);
}
