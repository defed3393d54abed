package de.elvotec.idea.bb.user;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributesParameterHandler;

/**
 * A parameter handler over the attributes of a user.
 */
public class UserParameterHandler extends AttributesParameterHandler {

	private static final long serialVersionUID = 1L;

	private User user;

	/**
	 * The attributes come from the user through getAttributes(), so none are passed to the base
	 * class.
	 */
	public UserParameterHandler(User user) {
		super(null, AttributeConstants.Source.USER);
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return the attributes of the user, null without a user
	 */
	@Override
	public Attributes getAttributes() {
		// The attributes are read from the user on every call, so a later setUser(...) takes
		// effect at once.
		return user == null ? null : BAO.User().getAttributes(user);
	}

	/**
	 * Sets the name of the cookie the attribute is also kept in; nothing happens if the attribute
	 * does not exist.
	 */
	public void setCookieName(String attributeName, String cookieName) {
		Attribute attr = getAttribute(attributeName);
		if (attr != null) {
			attr.setCookieName(cookieName);
		}
	}
}
