package de.elvotec.dbaccess.idea.bb.pam;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Persistent object that carries a global id (guid) and can be named and locked.
 */
public interface PamObject extends DAO
{
	String getGuidString();

	void setGuidString(String value);
}
