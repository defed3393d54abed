/*
 * Records what changed in a content. Three flags cover metadata, constraints and events. Two
 * locale lists name the locales whose attributes changed and the locales whose content data
 * changed. Callers reach each list only through index-based and value-based methods, never as a
 * List object, so every edit passes through the implementing object.
 */
package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;
import java.util.Locale;

/**
 * What changed in a content (metadata, constraints, events, locales of attributes and data).
 */
public interface ContentChangeInfo extends DAO, XmlViewable
{
	boolean getChangedMetadata();

	void setChangedMetadata(boolean value);

	boolean getChangedConstraints();

	void setChangedConstraints(boolean value);

	boolean getChangedEvents();

	void setChangedEvents(boolean value);

	boolean changedAttributeLocalesContains(Locale value);

	Locale changedAttributeLocalesGet(int index);

	Locale changedAttributeLocalesSet(int index, Locale value);

	/**
	 * Removes by position and returns the removed locale. The Locale overload below removes by
	 * equality and reports whether a match was found.
	 */
	Locale changedAttributeLocalesRemove(int index);

	void changedAttributeLocalesAdd(int index, Locale value);

	int changedAttributeLocalesSize();

	boolean changedAttributeLocalesIsEmpty();

	void changedAttributeLocalesAdd(Locale value);

	void changedAttributeLocalesClear();

	Iterator<Locale> changedAttributeLocalesIterator();

	boolean changedAttributeLocalesRemove(Locale value);

	boolean changedContentDataLocalesContains(Locale value);

	Locale changedContentDataLocalesGet(int index);

	Locale changedContentDataLocalesSet(int index, Locale value);

	/**
	 * Removal by position and removal by equality work here as for the attribute locales.
	 */
	Locale changedContentDataLocalesRemove(int index);

	void changedContentDataLocalesAdd(int index, Locale value);

	int changedContentDataLocalesSize();

	boolean changedContentDataLocalesIsEmpty();

	void changedContentDataLocalesAdd(Locale value);

	void changedContentDataLocalesClear();

	Iterator<Locale> changedContentDataLocalesIterator();

	boolean changedContentDataLocalesRemove(Locale value);
}
