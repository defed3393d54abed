/*
 * Declares a map from locale key strings to ContentData, accessed through locvalues* methods that
 * follow java.util.Map operations. It offers separate iterators over the values, the keys and the
 * entries, and it also extends DAO and XmlViewable.
 */
package de.elvotec.dbaccess.idea.locale;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;
import java.util.Map;

/**
 * The content data of a content by locale string.
 */
public interface ContentLocalizedValueSet extends DAO, XmlViewable
{
	ContentData locvaluesGet(String key);

	ContentData locvaluesPut(String key, ContentData value);

	ContentData locvaluesRemove(String key);

	boolean locvaluesContainsKey(String key);

	int locvaluesSize();

	boolean locvaluesIsEmpty();

	void locvaluesClear();

	Iterator<ContentData> locvaluesIterator();

	Iterator<String> locvaluesKeyIterator();

	Iterator<Map.Entry<String, ContentData>> locvaluesEntryIterator();
}
