/*
 * Declares the persistent import task. It has scalar properties with paired getters and setters,
 * an Attribute reference for event declarations, and a list of ContentImportDefinition objects
 * reached through definitions* methods that mirror java.util.List. It extends both PamObject and
 * EventObject.
 */
package de.elvotec.dbaccess.idea.importcis;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.event.api.EventObject;
import java.util.Iterator;

/**
 * File import task definition.
 */
public interface ImportTask extends PamObject, EventObject
{
	String getTaskID();

	void setTaskID(String value);

	String getDescription();

	void setDescription(String value);

	String getMethod();

	void setMethod(String value);

	String getBasisDirectory();

	void setBasisDirectory(String value);

	String getVersionComment();

	void setVersionComment(String value);

	Attribute getEventDeclarations();

	void setEventDeclarations(Attribute value);

	long getProcessQueuedAt();

	void setProcessQueuedAt(long value);

	boolean getTaskActive();

	void setTaskActive(boolean value);

	boolean getContentDynamentFlag();

	void setContentDynamentFlag(boolean value);

	/**
	 * The definitions* methods follow java.util.List operations, so definitionsSet returns the
	 * element it replaced and definitionsRemove(int) returns the element it removed.
	 */
	boolean definitionsContains(ContentImportDefinition value);

	ContentImportDefinition definitionsGet(int index);

	ContentImportDefinition definitionsSet(int index, ContentImportDefinition value);

	ContentImportDefinition definitionsRemove(int index);

	void definitionsAdd(int index, ContentImportDefinition value);

	int definitionsSize();

	boolean definitionsIsEmpty();

	void definitionsAdd(ContentImportDefinition value);

	void definitionsClear();

	Iterator<ContentImportDefinition> definitionsIterator();

	/**
	 * This overloads definitionsRemove(int). It removes by value and returns whether the
	 * definition was in the list, not the element.
	 */
	boolean definitionsRemove(ContentImportDefinition value);
}
