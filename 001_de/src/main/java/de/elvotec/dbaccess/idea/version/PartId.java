package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Identifies a changed part of a content version: part type and locale.
 */
public interface PartId extends DAO
{
	int getPartId();

	void setPartId(int value);

	String getPartExtension();

	void setPartExtension(String value);
}
