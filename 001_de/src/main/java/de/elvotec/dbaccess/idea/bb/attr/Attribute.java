/*
 * Declares a node of an attribute tree: a name and dot-joined path, parent and owner links, flags,
 * encryption settings and an index. It also has a list of child attributes and a list of
 * AttributeValue objects, each reached through index- and element-based childs and values methods,
 * plus shortcuts that read and write the values as strings.
 */
package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import java.util.Enumeration;
import java.util.Iterator;
import org.w3c.dom.Node;

/**
 * Node of an attribute tree: a named, path-addressed node with string values (AttributeValue) and child attributes.
 */
public interface Attribute extends PamObject
{
	String getName();

	void setName(String value);

	String getPath();

	void setPath(String value);

	int getPathHash();

	String getCookieName();

	void setCookieName(String value);

	/**
	 * AttributeBao.cleanup clears the values of an attribute that has this flag set.
	 */
	boolean getDontPersistValues();

	void setDontPersistValues(boolean value);

	boolean getDisplayChilds();

	void setDisplayChilds(boolean value);

	/**
	 * When true, AttributeBao's setValue, setValues, addValue, removeValue and removeAllValues
	 * return false without change; setValuesIgnoreReadonly bypasses it.
	 */
	boolean getReadonly();

	void setReadonly(boolean value);

	boolean getCisReserved();

	void setCisReserved(boolean value);

	/**
	 * AttributeBao.cleanup removes child attributes that have this flag instead of cleaning them.
	 */
	boolean getCisAutomatic();

	void setCisAutomatic(boolean value);

	/**
	 * AttributeBao treats -1 as not encrypted and otherwise decrypts each value through
	 * AttributeValueBao.
	 */
	int getEncryption();

	void setEncryption(int value);

	int getEncryptionMode();

	void setEncryptionMode(int value);

	int getIndex();

	void setIndex(int value);

	boolean childsContains(Attribute value);

	Attribute childsGet(int index);

	Attribute childsSet(int index, Attribute value);

	Attribute childsRemove(int index);

	void childsAdd(int index, Attribute value);

	int childsSize();

	boolean childsIsEmpty();

	void childsAdd(Attribute value);

	void childsClear();

	Iterator<Attribute> childsIterator();

	boolean childsRemove(Attribute value);

	/**
	 * Null at the top of a tree; AttributeBao.getParentAttributes climbs up to that node.
	 */
	Attribute getParent();

	void setParent(Attribute value);

	FAttrOwner getOwner();

	void setOwner(FAttrOwner value);

	boolean valuesContains(AttributeValue value);

	AttributeValue valuesGet(int index);

	AttributeValue valuesSet(int index, AttributeValue value);

	AttributeValue valuesRemove(int index);

	void valuesAdd(int index, AttributeValue value);

	int valuesSize();

	boolean valuesIsEmpty();

	void valuesAdd(AttributeValue value);

	void valuesClear();

	Iterator<AttributeValue> valuesIterator();

	boolean valuesRemove(AttributeValue value);

	Constraints getConstraints();

	void setConstraints(Constraints value);

	boolean getPasswordFlag();

	void setPasswordFlag(boolean value);

	boolean getHashCodeSet();

	void setHashCodeSet(boolean value);

	int getHashCode();

	void setHashCode(int value);

	boolean isEncrypted();

	boolean hasValues();

	boolean setValue(String value);

	boolean setValues(String[] values);

	boolean addValue(String value);

	boolean appendValue(String value);

	String getValue();

	String[] getValues();

	boolean removeValue(String value);

	boolean removeAllValues();

	Enumeration<Attribute> getChildEnumeration();

	Enumeration<Attribute> getChildEnumeration(boolean recursive);
}
