/*
 * Describes an owner of attributes: a string-keyed map of Attribute objects, two ordered lists
 * (attribute values and FAttrTarget index rows), a root attribute, a language tag and the
 * StandardContent it belongs to. Each collection is reached only through its own get, put or add,
 * remove, size and iterator methods, never as a whole collection object. FAttrOwnerBao keys the
 * map by attribute path and stores the root attribute both under the empty path and in the root
 * property.
 */
package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValue;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;
import java.util.Map;

/**
 * Owner of the attributes of one language of a content (or of a free attribute tree).
 */
public interface FAttrOwner extends DAO, XmlViewable
{
	String getLanguageTag();

	void setLanguageTag(String value);

	StandardContent getContent();

	void setContent(StandardContent value);

	/**
	 * Returns null when nothing is registered under the key; FAttrOwnerBao passes "" for a null
	 * path.
	 */
	Attribute attributesGet(String key);

	Attribute attributesPut(String key, Attribute value);

	Attribute attributesRemove(String key);

	boolean attributesContainsKey(String key);

	int attributesSize();

	boolean attributesIsEmpty();

	void attributesClear();

	Iterator<Attribute> attributesIterator();

	Iterator<String> attributesKeyIterator();

	Iterator<Map.Entry<String, Attribute>> attributesEntryIterator();

	boolean attributeValuesContains(AttributeValue value);

	AttributeValue attributeValuesGet(int index);

	AttributeValue attributeValuesSet(int index, AttributeValue value);

	AttributeValue attributeValuesRemove(int index);

	void attributeValuesAdd(int index, AttributeValue value);

	int attributeValuesSize();

	boolean attributeValuesIsEmpty();

	void attributeValuesAdd(AttributeValue value);

	void attributeValuesClear();

	Iterator<AttributeValue> attributeValuesIterator();

	boolean attributeValuesRemove(AttributeValue value);

	boolean targetContains(FAttrTarget value);

	FAttrTarget targetGet(int index);

	FAttrTarget targetSet(int index, FAttrTarget value);

	FAttrTarget targetRemove(int index);

	void targetAdd(int index, FAttrTarget value);

	int targetSize();

	boolean targetIsEmpty();

	/**
	 * In FAttrOwnerImpl this add also makes this owner the target's owner, while the indexed add
	 * does not.
	 */
	void targetAdd(FAttrTarget value);

	void targetClear();

	Iterator<FAttrTarget> targetIterator();

	boolean targetRemove(FAttrTarget value);

	Attribute getRootAttribute();

	void setRootAttribute(Attribute value);
}
