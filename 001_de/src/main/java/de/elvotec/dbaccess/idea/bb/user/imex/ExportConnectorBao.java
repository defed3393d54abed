/*
 * Wraps the setting accessors of an ExportConnector as business-logic methods that take the
 * connector as their first argument. newExportConnector builds an ExportConnectorImpl and gives it
 * a new guid through the PamObject business object before handing it out. Every other method
 * passes straight through to the matching getter or setter of the given connector with no checks,
 * so a null connector fails with a NullPointerException and every value is stored as given. The
 * boolean switches have is/set pairs, while alias, description, encoding, the default actions and
 * the changed flag have only setters here.
 */
package de.elvotec.dbaccess.idea.bb.user.imex;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link ExportConnector}: the settings that control which users, groups, roles and
 * attributes are taken over and which differences are deleted.
 */
public class ExportConnectorBao extends BAOBase
{
	public ExportConnector newExportConnector()
	{
		ExportConnector result = new ExportConnectorImpl();
		// The guid is set before the object is returned, so callers receive the connector with a
		// guid already assigned; creating ExportConnectorImpl directly skips this step.
		BAO.PamObject().setNewGuid(result);
		return result;
	}

	/**
	 * Maps the is-style name used by this class onto the get-style accessor of the interface.
	 */
	public boolean isToDeleteRolesDifference(ExportConnector dao)
	{
		return dao.getToDeleteRolesDifference();
	}

	public void setToDeleteRolesDifference(ExportConnector dao, boolean value)
	{
		dao.setToDeleteRolesDifference(value);
	}

	public boolean isToDeleteUserAttributeDifference(ExportConnector dao)
	{
		return dao.getToDeleteUserAttributeDifference();
	}

	public void setToDeleteUserAttributeDifference(ExportConnector dao, boolean value)
	{
		dao.setToDeleteUserAttributeDifference(value);
	}

	public boolean isToDeleteUserDifference(ExportConnector dao)
	{
		return dao.getToDeleteUserDifference();
	}

	public void setToDeleteUserDifference(ExportConnector dao, boolean value)
	{
		dao.setToDeleteUserDifference(value);
	}

	public boolean isToDeleteUserGroupAttributeDifference(ExportConnector dao)
	{
		return dao.getToDeleteUserGroupAttributeDifference();
	}

	public void setToDeleteUserGroupAttributeDifference(ExportConnector dao, boolean value)
	{
		dao.setToDeleteUserGroupAttributeDifference(value);
	}

	public boolean isToDeleteUserGroupDifference(ExportConnector dao)
	{
		return dao.getToDeleteUserGroupDifference();
	}

	public void setToDeleteUserGroupDifference(ExportConnector dao, boolean value)
	{
		dao.setToDeleteUserGroupDifference(value);
	}

	public boolean isToImportRoles(ExportConnector dao)
	{
		return dao.getToImportRoles();
	}

	public void setToImportRoles(ExportConnector dao, boolean value)
	{
		dao.setToImportRoles(value);
	}

	public boolean isToImportUserAttributes(ExportConnector dao)
	{
		return dao.getToImportUserAttributes();
	}

	public void setToImportUserAttributes(ExportConnector dao, boolean value)
	{
		dao.setToImportUserAttributes(value);
	}

	public boolean isToImportUserGroupAttributes(ExportConnector dao)
	{
		return dao.getToImportUserGroupAttributes();
	}

	public void setToImportUserGroupAttributes(ExportConnector dao, boolean value)
	{
		dao.setToImportUserGroupAttributes(value);
	}

	public boolean isToImportUserGroups(ExportConnector dao)
	{
		return dao.getToImportUserGroups();
	}

	public void setToImportUserGroups(ExportConnector dao, boolean value)
	{
		dao.setToImportUserGroups(value);
	}

	public boolean isToNotImportExistingUserGroups(ExportConnector dao)
	{
		return dao.getToNotImportExistingUserGroups();
	}

	public void setToNotImportExistingUserGroups(ExportConnector dao, boolean value)
	{
		dao.setToNotImportExistingUserGroups(value);
	}

	public boolean isToInsertMissingUserGroups(ExportConnector dao)
	{
		return dao.getToInsertMissingUserGroups();
	}

	public void setToInsertMissingUserGroups(ExportConnector dao, boolean value)
	{
		dao.setToInsertMissingUserGroups(value);
	}

	public boolean isToImportUsers(ExportConnector dao)
	{
		return dao.getToImportUsers();
	}

	public void setToImportUsers(ExportConnector dao, boolean value)
	{
		dao.setToImportUsers(value);
	}

	public boolean isToNotImportExistingUsers(ExportConnector dao)
	{
		return dao.getToNotImportExistingUsers();
	}

	public void setToNotImportExistingUsers(ExportConnector dao, boolean value)
	{
		dao.setToNotImportExistingUsers(value);
	}

	/**
	 * Sets the changed flag only when called; none of the other setters in this class touch it as
	 * a side effect.
	 */
	public void setChanged(ExportConnector dao, boolean value)
	{
		dao.setChanged(value);
	}

	public void setAlias(ExportConnector dao, String value)
	{
		dao.setAlias(value);
	}

	public void setDescription(ExportConnector dao, String value)
	{
		dao.setDescription(value);
	}

	/**
	 * No range check here, unlike AttributeImportRuleBao.setAction, which rejects anything outside
	 * 0 to 4; a value such as 7 is stored unchanged.
	 */
	public void setDefaultUserAttributeImportAction(ExportConnector dao, int value)
	{
		dao.setDefaultUserAttributeImportAction(value);
	}

	public void setDefaultUserGroupAttributeImportAction(ExportConnector dao, int value)
	{
		dao.setDefaultUserGroupAttributeImportAction(value);
	}

	/**
	 * The encoding string is stored as given; nothing here checks that it names a known character
	 * set.
	 */
	public void setEncoding(ExportConnector dao, String value)
	{
		dao.setEncoding(value);
	}
}
