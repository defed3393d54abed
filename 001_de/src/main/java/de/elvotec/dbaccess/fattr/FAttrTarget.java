package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;
import java.util.Map;

/**
 * Index row of content or user attributes, used to query by attribute values.
 */
public interface FAttrTarget extends DAO, XmlViewable
{
	String getAlias();

	void setAlias(String value);

	int getIndexId();

	void setIndexId(int value);

	int getTargetDaoClassId();

	void setTargetDaoClassId(int value);

	FAttrOwner getOwner();

	void setOwner(FAttrOwner value);

	Object fieldValuesGet(Integer key);

	Object fieldValuesPut(Integer key, Object value);

	Object fieldValuesRemove(Integer key);

	boolean fieldValuesContainsKey(Integer key);

	int fieldValuesSize();

	boolean fieldValuesIsEmpty();

	void fieldValuesClear();

	Iterator<Object> fieldValuesIterator();

	Iterator<Integer> fieldValuesKeyIterator();

	Iterator<Map.Entry<Integer, Object>> fieldValuesEntryIterator();
}
