/*
 * Declares the persistent properties of an export definition: its name, a target and a default
 * directory, a status, an update-time window, an archive flag, a definition mode and an ordered
 * list of group paths. The group list has no getter of its own and is reached only through the
 * groups* methods, which mirror java.util.List operations.
 */
package de.elvotec.dbaccess.xmaps.db;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;

/**
 * Definition of a content export.
 */
public interface ExportContentDefinition extends DAO, XmlViewable
{
	String getName();

	void setName(String value);

	String getDirectory();

	void setDirectory(String value);

	String getDefaultDirectory();

	void setDefaultDirectory(String value);

	int getStatus();

	void setStatus(int value);

	long getUpdateFrom();

	void setUpdateFrom(long value);

	long getUpdateTo();

	void setUpdateTo(long value);

	boolean getExportArchive();

	void setExportArchive(boolean value);

	int getDefinitionMode();

	void setDefinitionMode(int value);

	boolean groupsContains(String value);

	String groupsGet(int index);

	String groupsSet(int index, String value);

	String groupsRemove(int index);

	void groupsAdd(int index, String value);

	int groupsSize();

	boolean groupsIsEmpty();

	void groupsAdd(String value);

	void groupsClear();

	Iterator<String> groupsIterator();

	boolean groupsRemove(String value);
}
