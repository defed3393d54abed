package de.elvotec.db.access.controller.user;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;

/**
 * Reads and stores users of the user database.
 */
public class UserController {

	/**
	 * @return the user of the login with its groups, null if none
	 */
	public User readUser(String login) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			User user = ManagerService.getUserManager().selectUserByLogin(DBIdent.RDEUSER, tha, login);
			if (user != null) {
				// Groups are resolved in the same transaction, so the returned user carries its
				// groups.
				ManagerService.getUserManager().resolveUserGroupsOnRead(DBIdent.RDEUSER, tha, user);
			}
			return user;
		}
	}

	/**
	 * Stores a new user with its group memberships.
	 */
	public void insertUser(User user) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			ManagerService.getUserManager().insertUser(DBIdent.RDEUSER, tha, user);
			// Written after the user in the same transaction, so the user and its group relations
			// are committed together.
			ManagerService.getUserManager().updateUserGroupRelations(DBIdent.RDEUSER, tha, user);
			tha.commitOnCleanup();
		}
	}
}
