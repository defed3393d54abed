package de.elvotec.dbaccess.idea.bb.user.imex;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Rule how an attribute is handled by a user import/export connector.
 */
public interface AttributeImportRule extends DAO, XmlViewable
{
	String getAttributeName();

	void setAttributeName(String value);

	/**
	 * Action code; AttributeImportRuleBao lists the codes 0 to MAX_ACTION.
	 */
	int getAction();

	/**
	 * Stores any int as given; AttributeImportRuleBao.setAction is the call that checks the range.
	 */
	void setAction(int value);

	String getAttributeValue();

	void setAttributeValue(String value);

	String getDescription();

	void setDescription(String value);
}
