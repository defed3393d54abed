/*
 * Thin business layer over StandardImportConnector. It creates new connectors and passes each read
 * or write straight to the object given as dao. The boolean settings get is/set pairs here. Alias,
 * description, encoding, the two default actions, forceNewPasswordOnLogin and changed have setters
 * only, so reading them means calling the connector's own getters. No method checks its arguments,
 * so a null dao ends in a NullPointerException at the first call on it.
 */
package de.elvotec.dbaccess.idea.bb.user.imex;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link StandardImportConnector}: the settings that control which users, groups, roles and
 * attributes are taken over and which differences are deleted.
 */
public class StandardImportConnectorBao extends BAOBase
{
	public StandardImportConnector newStandardImportConnector()
	{
		// The object is passed to BAO.PamObject().setNewGuid before it is returned; constructing
		// StandardImportConnectorImpl directly skips that call.
		StandardImportConnector result = new StandardImportConnectorImpl();
		BAO.PamObject().setNewGuid(result);
		return result;
	}

	public boolean isToDeleteRolesDifference(StandardImportConnector dao)
	{
		// Each is method maps to the interface's get method and keeps no copy, so every call reads
		// the connector's current value.
		return dao.getToDeleteRolesDifference();
	}

	public void setToDeleteRolesDifference(StandardImportConnector dao, boolean value)
	{
		// The value goes straight to the connector; any interceptor layers or change marking are
		// up to its implementation.
		dao.setToDeleteRolesDifference(value);
	}

	public boolean isToDeleteUserAttributeDifference(StandardImportConnector dao)
	{
		return dao.getToDeleteUserAttributeDifference();
	}

	public void setToDeleteUserAttributeDifference(StandardImportConnector dao, boolean value)
	{
		dao.setToDeleteUserAttributeDifference(value);
	}

	public boolean isToDeleteUserDifference(StandardImportConnector dao)
	{
		return dao.getToDeleteUserDifference();
	}

	public void setToDeleteUserDifference(StandardImportConnector dao, boolean value)
	{
		dao.setToDeleteUserDifference(value);
	}

	public boolean isToDeleteUserGroupAttributeDifference(StandardImportConnector dao)
	{
		return dao.getToDeleteUserGroupAttributeDifference();
	}

	public void setToDeleteUserGroupAttributeDifference(StandardImportConnector dao, boolean value)
	{
		dao.setToDeleteUserGroupAttributeDifference(value);
	}

	public boolean isToDeleteUserGroupDifference(StandardImportConnector dao)
	{
		return dao.getToDeleteUserGroupDifference();
	}

	public void setToDeleteUserGroupDifference(StandardImportConnector dao, boolean value)
	{
		dao.setToDeleteUserGroupDifference(value);
	}

	public boolean isToImportRoles(StandardImportConnector dao)
	{
		return dao.getToImportRoles();
	}

	public void setToImportRoles(StandardImportConnector dao, boolean value)
	{
		dao.setToImportRoles(value);
	}

	public boolean isToImportUserAttributes(StandardImportConnector dao)
	{
		return dao.getToImportUserAttributes();
	}

	public void setToImportUserAttributes(StandardImportConnector dao, boolean value)
	{
		dao.setToImportUserAttributes(value);
	}

	public boolean isToImportUserGroupAttributes(StandardImportConnector dao)
	{
		return dao.getToImportUserGroupAttributes();
	}

	public void setToImportUserGroupAttributes(StandardImportConnector dao, boolean value)
	{
		dao.setToImportUserGroupAttributes(value);
	}

	public boolean isToImportUserGroups(StandardImportConnector dao)
	{
		return dao.getToImportUserGroups();
	}

	/**
	 * Flags are set independently: for example, setToImportUserGroups(dao, false) leaves
	 * toNotImportExistingUserGroups and toInsertMissingUserGroups as they were.
	 */
	public void setToImportUserGroups(StandardImportConnector dao, boolean value)
	{
		dao.setToImportUserGroups(value);
	}

	public boolean isToNotImportExistingUserGroups(StandardImportConnector dao)
	{
		return dao.getToNotImportExistingUserGroups();
	}

	public void setToNotImportExistingUserGroups(StandardImportConnector dao, boolean value)
	{
		dao.setToNotImportExistingUserGroups(value);
	}

	public boolean isToInsertMissingUserGroups(StandardImportConnector dao)
	{
		return dao.getToInsertMissingUserGroups();
	}

	public void setToInsertMissingUserGroups(StandardImportConnector dao, boolean value)
	{
		dao.setToInsertMissingUserGroups(value);
	}

	public boolean isToImportUsers(StandardImportConnector dao)
	{
		return dao.getToImportUsers();
	}

	public void setToImportUsers(StandardImportConnector dao, boolean value)
	{
		dao.setToImportUsers(value);
	}

	public boolean isToNotImportExistingUsers(StandardImportConnector dao)
	{
		return dao.getToNotImportExistingUsers();
	}

	public void setToNotImportExistingUsers(StandardImportConnector dao, boolean value)
	{
		dao.setToNotImportExistingUsers(value);
	}

	/**
	 * Reaches one of the properties StandardImportConnector has that ExportConnectorImpl does not
	 * carry.
	 */
	public boolean isExportMetadataToOverride(StandardImportConnector dao)
	{
		return dao.getExportMetadataToOverride();
	}

	public void setExportMetadataToOverride(StandardImportConnector dao, boolean value)
	{
		dao.setExportMetadataToOverride(value);
	}

	/**
	 * Only stores or reads the flag; no validation is run by this class.
	 */
	public boolean isToValidateOnImport(StandardImportConnector dao)
	{
		return dao.getToValidateOnImport();
	}

	public void setToValidateOnImport(StandardImportConnector dao, boolean value)
	{
		dao.setToValidateOnImport(value);
	}

	public void setChanged(StandardImportConnector dao, boolean value)
	{
		// Passed through as given; none of the other setters here call setChanged, so changing a
		// setting leaves this flag untouched at this level.
		dao.setChanged(value);
	}

	public void setAlias(StandardImportConnector dao, String value)
	{
		dao.setAlias(value);
	}

	public void setDescription(StandardImportConnector dao, String value)
	{
		dao.setDescription(value);
	}

	public void setDefaultUserAttributeImportAction(StandardImportConnector dao, int value)
	{
		// The int is forwarded without a range check, as is the group variant below.
		dao.setDefaultUserAttributeImportAction(value);
	}

	public void setDefaultUserGroupAttributeImportAction(StandardImportConnector dao, int value)
	{
		dao.setDefaultUserGroupAttributeImportAction(value);
	}

	public void setEncoding(StandardImportConnector dao, String value)
	{
		dao.setEncoding(value);
	}

	public void setForceNewPasswordOnLogin(StandardImportConnector dao, boolean value)
	{
		// Setter only; no matching is method exists in this class, so callers read the flag
		// through getForceNewPasswordOnLogin.
		dao.setForceNewPasswordOnLogin(value);
	}
}
