package de.elvotec.db.access.manager.user;

import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.user.User;

/**
 * Identifies a user (of the user database) by login, with the data a user list shows.
 */
public class UserIdentity extends ObjectIdentityImpl<User> {
	private static final long serialVersionUID = 1L;

	private String name;
	private int status;
	private String email;
	private String firstName;
	private String lastName;

	public UserIdentity(String login) {
		// Every user identity belongs to the user database, so none is passed in.
		super(DBIdent.RDEUSER, login);
	}

	/**
	 * @return the identity of a stored user with its list data
	 */
	public static UserIdentity newInstance(User user) {
		// Copies the list data from the user at this moment; later changes to the user do not show
		// here.
		UserIdentity result = new UserIdentity(user.getLogin());
		result.setDatabaseId(user.getDatabaseId());
		result.name = user.getName();
		result.status = user.getStatus();
		result.email = user.getEmail();
		result.firstName = user.getFirstName();
		result.lastName = user.getLastName();
		return result;
	}

	public String getLogin() {
		return (String) getKey();
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
