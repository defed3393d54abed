package de.elvotec.dbaccess.idea.bb.user;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.nds.NdsUser;

/**
 * Hooks the persistence layer calls back into for users. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface UserExtension extends CaoAttributeExtension
{
	/**
	 * Returns the digest of aPassword for this user; UserBao calls equals on the result.
	 */
	String buidlDigest(String aPassword, User dao);

	NdsUser newNdsUser(String ldapAlias);

	String getProperty(String name, String defaultVaule);

	EventContext buildEventContext(User dao);

	void delete(DBIdent dbIdent, TransactionHandler parentHandler, Roles roles, int mode);

	void delete(DBIdent dbIdent, TransactionHandler parentHandler, Attributes attributes, int mode);

	boolean checkPasswordForRules(String aPassword);

	/**
	 * Consulted by addToGroup for groups with a path; false makes it skip the group.
	 */
	boolean isGroupPathValid(String groupPath);
}
