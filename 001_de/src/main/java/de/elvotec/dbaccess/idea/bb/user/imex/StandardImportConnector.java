/*
 * Declares the property set of an import connector: alias, description, encoding, two default
 * action ints, two AttributeImportRule lists reached through List-style methods, and boolean flags
 * for roles, users, groups, attributes, deleting differences, password reset, metadata override
 * and validation. StandardImportConnectorBao reads and writes connectors only through these
 * methods and creates them as StandardImportConnectorImpl.
 */
package de.elvotec.dbaccess.idea.bb.user.imex;

import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.idea.bb.user.User;
import java.util.Iterator;

/**
 * User import connector definition.
 */
public interface StandardImportConnector extends PamObject
{
	String getAlias();

	void setAlias(String value);

	String getDescription();

	void setDescription(String value);

	String getEncoding();

	void setEncoding(String value);

	/**
	 * forceNewPasswordOnLogin, exportMetadataToOverride and toValidateOnImport are the properties
	 * this interface has beyond those ExportConnectorImpl carries; the remaining members share its
	 * names.
	 */
	boolean getForceNewPasswordOnLogin();

	void setForceNewPasswordOnLogin(boolean value);

	int getDefaultUserAttributeImportAction();

	void setDefaultUserAttributeImportAction(int value);

	int getDefaultUserGroupAttributeImportAction();

	void setDefaultUserGroupAttributeImportAction(int value);

	/**
	 * The rule-list methods are named after the java.util.List operations they stand for:
	 * contains, get, set, remove by index, insert at index, size, isEmpty, append, clear, iterator
	 * and remove by value.
	 */
	boolean userAttributeImportRulesContains(AttributeImportRule value);

	AttributeImportRule userAttributeImportRulesGet(int index);

	AttributeImportRule userAttributeImportRulesSet(int index, AttributeImportRule value);

	/**
	 * Overloaded with the by-value remove: an int argument selects this method at compile time,
	 * and an AttributeImportRule argument selects the boolean one.
	 */
	AttributeImportRule userAttributeImportRulesRemove(int index);

	void userAttributeImportRulesAdd(int index, AttributeImportRule value);

	int userAttributeImportRulesSize();

	boolean userAttributeImportRulesIsEmpty();

	void userAttributeImportRulesAdd(AttributeImportRule value);

	void userAttributeImportRulesClear();

	Iterator<AttributeImportRule> userAttributeImportRulesIterator();

	boolean userAttributeImportRulesRemove(AttributeImportRule value);

	/**
	 * The same operations again for a second, separate list of rules for user groups.
	 */
	boolean userGroupAttributeImportRulesContains(AttributeImportRule value);

	AttributeImportRule userGroupAttributeImportRulesGet(int index);

	AttributeImportRule userGroupAttributeImportRulesSet(int index, AttributeImportRule value);

	AttributeImportRule userGroupAttributeImportRulesRemove(int index);

	void userGroupAttributeImportRulesAdd(int index, AttributeImportRule value);

	int userGroupAttributeImportRulesSize();

	boolean userGroupAttributeImportRulesIsEmpty();

	void userGroupAttributeImportRulesAdd(AttributeImportRule value);

	void userGroupAttributeImportRulesClear();

	Iterator<AttributeImportRule> userGroupAttributeImportRulesIterator();

	boolean userGroupAttributeImportRulesRemove(AttributeImportRule value);

	boolean getExportMetadataToOverride();

	void setExportMetadataToOverride(boolean value);

	boolean getToValidateOnImport();

	void setToValidateOnImport(boolean value);

	boolean getToDeleteRolesDifference();

	void setToDeleteRolesDifference(boolean value);

	boolean getToDeleteUserAttributeDifference();

	void setToDeleteUserAttributeDifference(boolean value);

	boolean getToDeleteUserDifference();

	void setToDeleteUserDifference(boolean value);

	boolean getToDeleteUserGroupAttributeDifference();

	void setToDeleteUserGroupAttributeDifference(boolean value);

	boolean getToDeleteUserGroupDifference();

	void setToDeleteUserGroupDifference(boolean value);

	boolean getToImportRoles();

	void setToImportRoles(boolean value);

	boolean getToImportUserAttributes();

	void setToImportUserAttributes(boolean value);

	boolean getToImportUserGroupAttributes();

	void setToImportUserGroupAttributes(boolean value);

	boolean getToImportUserGroups();

	void setToImportUserGroups(boolean value);

	boolean getToNotImportExistingUserGroups();

	void setToNotImportExistingUserGroups(boolean value);

	boolean getToInsertMissingUserGroups();

	void setToInsertMissingUserGroups(boolean value);

	boolean getToImportUsers();

	void setToImportUsers(boolean value);

	boolean getToNotImportExistingUsers();

	void setToNotImportExistingUsers(boolean value);

	/**
	 * changed is declared as an ordinary property with a getter and setter, like the flags above
	 * it.
	 */
	boolean getChanged();

	void setChanged(boolean value);
}
