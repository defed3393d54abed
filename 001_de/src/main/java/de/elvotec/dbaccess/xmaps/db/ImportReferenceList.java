/*
 * Declares a persistent, XML-viewable object holding a name and an ordered list of strings.
 * ImportReferenceListImpl returns the name as its bind name and routes each list call through its
 * interceptor chain.
 */
package de.elvotec.dbaccess.xmaps.db;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;

/**
 * Named list of references kept during an import.
 */
public interface ImportReferenceList extends DAO, XmlViewable
{
	String getName();

	void setName(String value);

	boolean listContains(String value);

	String listGet(int index);

	String listSet(int index, String value);

	String listRemove(int index);

	void listAdd(int index, String value);

	int listSize();

	boolean listIsEmpty();

	void listAdd(String value);

	void listClear();

	Iterator<String> listIterator();

	boolean listRemove(String value);
}
