package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Access constraint of a content or group.
 */
public interface Constraint extends DAO
{
	String getDescription();

	void setDescription(String value);
}
