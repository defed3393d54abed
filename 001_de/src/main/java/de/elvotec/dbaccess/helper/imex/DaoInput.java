package de.elvotec.dbaccess.helper.imex;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the externalised form of persistent objects: objects, their members (by member id) and
 * groups of entries (collections), in the order they were written by {@link DaoOutput}.
 */
public interface DaoInput {

	/**
	 * @return the class id of the next object, -1 if there is none
	 */
	int readDaoId();

	/**
	 * @return the context id (reference id) of the current object
	 */
	int readContextId();

	/**
	 * @return the member id of the next member of the current object, -1 at its end
	 */
	int readMemberId();

	/**
	 * Reads must follow the order of the DaoOutput writes, such as writeIndex.
	 */
	int readIndex();

	/**
	 * @return the number of entries of the group starting here
	 */
	int startGroup();

	int startEntry();

	void prepareMember();

	/**
	 * The typed reads take no member id; the member they belong to is announced before by
	 * readMemberId.
	 */
	byte[] readBytes();

	char[] readChars();

	String readString();

	Element readElement();

	NodeList readNodeList();

	boolean readBoolean();

	byte readByte();

	short readShort();

	char readChar();

	int readInt();

	Integer readInteger();

	long readLong();

	float readFloat();

	double readDouble();
}
