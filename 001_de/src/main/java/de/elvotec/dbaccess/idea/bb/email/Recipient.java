/*
 * Declares a queued e-mail's recipient: a type string plus an e-mail address and an address query
 * string, each with a getter and setter.
 */
package de.elvotec.dbaccess.idea.bb.email;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Recipient of a queued e-mail.
 */
public interface Recipient extends DAO, XmlViewable
{
	String getType();

	void setType(String value);

	String getEmailAddress();

	void setEmailAddress(String value);

	String getEmailAddressQuery();

	void setEmailAddressQuery(String value);
}
