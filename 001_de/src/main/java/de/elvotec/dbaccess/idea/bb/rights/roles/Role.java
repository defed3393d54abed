package de.elvotec.dbaccess.idea.bb.rights.roles;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * A role granted to a user, with an optional additional parameter.
 */
public interface Role extends DAO, XmlViewable
{
	String getName();

	void setName(String value);

	/**
	 * May stay null; RoleBao.newRole(name) sets only the name.
	 */
	String getAdditionalParameter();

	void setAdditionalParameter(String value);
}
