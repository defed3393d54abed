package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Unique URN string of a versioned object.
 */
public interface UniqueUrn extends DAO
{
	String getUrn();

	void setUrn(String value);
}
