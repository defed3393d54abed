/*
 * Declares the settings of one content import as a persistent, XML-viewable object. It holds
 * string, int and boolean properties, one Attribute reference for event declarations, and three
 * string lists (error report, success report, error files). The lists are reached through
 * list-style methods rather than a List getter. ContentImportDefinitionImpl implements it, uses
 * definitionID as its bind name, and routes every property and list call through its interceptor
 * chain.
 */
package de.elvotec.dbaccess.xmaps.importdefinition;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;

/**
 * Definition of a content import.
 */
public interface ContentImportDefinition extends DAO, XmlViewable
{
	String getDefinitionID();

	void setDefinitionID(String value);

	String getContentName();

	void setContentName(String value);

	String getContentType();

	void setContentType(String value);

	String getLocaleString();

	void setLocaleString(String value);

	String getGroupName();

	void setGroupName(String value);

	String getPrefix();

	void setPrefix(String value);

	String getSubDirectory();

	void setSubDirectory(String value);

	String getMetaDataString();

	void setMetaDataString(String value);

	String getContextTags();

	void setContextTags(String value);

	String getScriptAfterImp();

	void setScriptAfterImp(String value);

	String getBeforeImportContentSaveEvent();

	void setBeforeImportContentSaveEvent(String value);

	/**
	 * In ContentImportDefinitionImpl the int properties start at 0 and are stored as given, with
	 * no range check.
	 */
	int getDefaultLeasingTime();

	void setDefaultLeasingTime(int value);

	int getImp_subDir();

	void setImp_subDir(int value);

	boolean getContent_status();

	void setContent_status(boolean value);

	boolean getIgnore_metaData();

	void setIgnore_metaData(boolean value);

	boolean getFull_text();

	void setFull_text(boolean value);

	boolean getDir_prefix();

	void setDir_prefix(boolean value);

	boolean getArchive();

	void setArchive(boolean value);

	/**
	 * Returns the Attribute object itself; the implementation keeps the interceptor form inside
	 * its chain and converts at this boundary.
	 */
	Attribute getEventDeclarations();

	void setEventDeclarations(Attribute value);

	String getEncoding();

	void setEncoding(String value);

	String getEmbeddedContent();

	void setEmbeddedContent(String value);

	boolean getUpdateContent();

	void setUpdateContent(boolean value);

	boolean getAssignGroup();

	void setAssignGroup(boolean value);

	boolean getAfterImpDel();

	void setAfterImpDel(boolean value);

	int getPrepareSearchTextMode();

	void setPrepareSearchTextMode(int value);

	boolean getContentDynamentFlag();

	void setContentDynamentFlag(boolean value);

	/**
	 * Starts true in ContentImportDefinitionImpl, while every other boolean property starts false.
	 */
	boolean getDefinitionActive();

	void setDefinitionActive(boolean value);

	/**
	 * Each list group acts on one list under the java.util.List contract, and the implementation
	 * fetches that list from its chain anew on every call.
	 */
	boolean errorReportContains(String value);

	String errorReportGet(int index);

	String errorReportSet(int index, String value);

	/**
	 * Removes by position and returns the removed string, whereas errorReportRemove(String)
	 * removes the first equal entry and reports whether one was found; an int argument binds to
	 * this overload.
	 */
	String errorReportRemove(int index);

	void errorReportAdd(int index, String value);

	int errorReportSize();

	boolean errorReportIsEmpty();

	void errorReportAdd(String value);

	void errorReportClear();

	Iterator<String> errorReportIterator();

	boolean errorReportRemove(String value);

	boolean successReportContains(String value);

	String successReportGet(int index);

	String successReportSet(int index, String value);

	String successReportRemove(int index);

	void successReportAdd(int index, String value);

	int successReportSize();

	boolean successReportIsEmpty();

	void successReportAdd(String value);

	void successReportClear();

	Iterator<String> successReportIterator();

	boolean successReportRemove(String value);

	boolean errorFilesContains(String value);

	String errorFilesGet(int index);

	String errorFilesSet(int index, String value);

	String errorFilesRemove(int index);

	void errorFilesAdd(int index, String value);

	int errorFilesSize();

	boolean errorFilesIsEmpty();

	void errorFilesAdd(String value);

	void errorFilesClear();

	Iterator<String> errorFilesIterator();

	boolean errorFilesRemove(String value);
}
