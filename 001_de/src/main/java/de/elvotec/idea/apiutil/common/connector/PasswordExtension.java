package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;

/**
 * Creates passwords; set by the database access layer (see CommonPasswordUtils).
 */
public interface PasswordExtension {

	/**
	 * @return the password stored in the attribute
	 */
	CommonPassword newInstance(Attribute attribute);
}
