package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Index row of content or user attributes, used to query by attribute values.
 */
public interface FAttrTarget extends DAO, XmlViewable
{
	FAttrOwner getOwner();

	void setOwner(FAttrOwner value);

	String getAlias();

	void setAlias(String value);

	int getIndexId();

	void setIndexId(int value);

	int getTargetDaoClassId();

	void setTargetDaoClassId(int value);

	/**
	 * With FAttrTargetImpl, field ids 3 to 16 are strings and 17 to 30 are longs. Any other id
	 * throws IllegalArgumentException.
	 */
	Object getFieldValue(int fieldId);

	void setFieldValue(int fieldId, Object value);
}
