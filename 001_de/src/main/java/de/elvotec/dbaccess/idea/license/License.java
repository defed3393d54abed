package de.elvotec.dbaccess.idea.license;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Stored licence.
 */
public interface License extends DAO
{
	/**
	 * @return the licence string as stored (encoded)
	 */
	String getLicenseString();
}
