package de.elvotec.dbaccess.idea.bb.pam;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Persistent object that carries a global id (guid) and can be named and locked.
 */
public interface PamObject extends DAO, XmlViewable
{
	/**
	 * setNewGuid in PamObjectBao fills this with a random UUID string.
	 */
	String getGuidString();

	void setGuidString(String value);
}
