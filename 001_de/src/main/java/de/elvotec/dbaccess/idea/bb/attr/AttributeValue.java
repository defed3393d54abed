/*
 * Declares the stored properties of one attribute value as getter and setter pairs: a short
 * string, a large string, a string blob, a long, an encryption marker, and links to its attribute
 * and its owner.
 */
package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.db.blob.Blob;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * One value of an attribute.
 */
public interface AttributeValue extends DAO, XmlViewable
{
	String getStringValue();

	void setStringValue(String value);

	String getLargeStringValue();

	void setLargeStringValue(String value);

	Blob getStringValueBlob();

	void setStringValueBlob(Blob value);

	long getLongValue();

	void setLongValue(long value);

	int getEncrypted();

	void setEncrypted(int value);

	Attribute getAttribute();

	void setAttribute(Attribute value);

	FAttrOwner getOwner();

	void setOwner(FAttrOwner value);
}
