package de.elvotec.dbaccess.helper.imex;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes the externalised form of persistent objects: objects, their members (by member id),
 * references to objects written before, and groups of entries (collections).
 */
public interface DaoOutput {

	/**
	 * Pairs with endDao. The context id given here is what a later writeREFERENCE uses to point
	 * back to this object.
	 */
	void startDao(int daoId, int contextId);

	/**
	 * Writes a reference to an object written before (by its context id).
	 */
	void writeREFERENCE(int daoId, int contextId);

	void writeNULL();

	void writeIndex(int index);

	void startGroup(int memberId);

	void startEntry();

	void endEntry();

	void endDao();

	void endGroup();

	void writeBytes(int memberId, byte[] b);

	void writeChars(int memberId, char[] c);

	void writeString(int memberId, String s);

	void writeBoolean(int memberId, boolean v);

	void writeElement(int memberId, Element xml);

	/**
	 * Unlike writeElement, this takes no member id.
	 */
	void appendElement(Element xml);

	void writeNodeList(int memberId, NodeList nl);

	void writeByte(int memberId, byte v);

	void writeShort(int memberId, short v);

	void writeChar(int memberId, char v);

	void writeInt(int memberId, int v);

	void writeInteger(int memberId, Integer v);

	void writeLong(int memberId, long v);

	void writeFloat(int memberId, float v);

	void writeDouble(int memberId, double v);

	/**
	 * @return a new element of the output's document with the given (unprefixed) name
	 */
	Element createElement(String name);
}
