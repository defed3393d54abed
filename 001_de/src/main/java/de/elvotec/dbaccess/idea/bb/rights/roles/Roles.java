/*
 * Declares list-style access to a role list: indexed get, set, add and remove, plus contains,
 * size, emptiness, iteration and clear.
 */
package de.elvotec.dbaccess.idea.bb.rights.roles;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;

/**
 * The roles of a user.
 */
public interface Roles extends DAO, XmlViewable
{
	boolean rolesContains(Role value);

	Role rolesGet(int index);

	Role rolesSet(int index, Role value);

	Role rolesRemove(int index);

	void rolesAdd(int index, Role value);

	int rolesSize();

	boolean rolesIsEmpty();

	void rolesAdd(Role value);

	void rolesClear();

	Iterator<Role> rolesIterator();

	/**
	 * Removes by element and reports whether one was found, while the int overload removes by
	 * position.
	 */
	boolean rolesRemove(Role value);
}
