package de.elvotec.dbaccess.idea.bb.user.usergroups;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.CaoAttributeExtension;

/**
 * Hooks the persistence layer calls back into for user groups. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface UserGroupExtension extends CaoAttributeExtension
{
	/**
	 * Deletion hook for a user group, run under parentHandler's transaction; mode is passed
	 * through to the implementation unchanged.
	 */
	void delete(DBIdent dbIdent, TransactionHandler parentHandler, Attributes attributes, int mode);
}
