package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Access constraint of a content or group.
 */
public interface Constraint extends DAO, XmlViewable
{
	/**
	 * Free text; member id 0, shared by all constraint kinds.
	 */
	String getDescription();

	void setDescription(String value);
}
