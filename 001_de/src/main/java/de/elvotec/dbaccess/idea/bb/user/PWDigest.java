package de.elvotec.dbaccess.idea.bb.user;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Additional password digest of a user (for example a remember-me cookie) with its expiry time.
 */
public interface PWDigest extends DAO, XmlViewable
{
	String getDigest();

	void setDigest(String value);

	String getSalt();

	void setSalt(String value);

	/**
	 * Expiry as a long; nothing in this interface ties it to the wornout flag.
	 */
	long getValidUntil();

	void setValidUntil(long value);

	boolean getWornout();

	void setWornout(boolean value);
}
