package de.elvotec.dbaccess.idea.locale;

import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.xmaps.content.ContentData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Business logic of {@link ContentLocalizedValueSet}, the content data of a content by locale
 * string ("" for the locale independent data).
 */
public class ContentLocalizedValueSetBao extends BAOBase
{
	public ContentLocalizedValueSet newContentLocalizedValueSet()
	{
		return new ContentLocalizedValueSetImpl();
	}

	public ContentData get(ContentLocalizedValueSet dao, Locale locale)
	{
		// A null locale reads the locale independent entry under the key "".
		return dao.locvaluesGet(locale == null ? "" : LocaleUtils.toString(locale));
	}

	public boolean hasValue(ContentLocalizedValueSet dao, Locale locale)
	{
		return get(dao, locale) != null;
	}

	/**
	 * @return the locale independent data, or else the first data of the set, or null
	 */
	public ContentData getValue(ContentLocalizedValueSet dao)
	{
		// Falls back to the first value in the set's iteration order, which in
		// ContentLocalizedValueSetImpl is insertion order.
		ContentData result = dao.locvaluesGet("");
		if (result == null)
		{
			Iterator<ContentData> iter = dao.locvaluesIterator();
			result = iter.hasNext() ? iter.next() : null;
		}
		return result;
	}

	public List<String> getLocaleKeys(ContentLocalizedValueSet dao)
	{
		// A copy: changing the list does not change the set.
		List<String> result = new ArrayList<String>();
		Iterator<String> iter = dao.locvaluesKeyIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result;
	}

	public Iterator<Map.Entry<String, ContentData>> entryIterator(ContentLocalizedValueSet dao)
	{
		// Not a copy: removing through this iterator changes the set.
		return dao.locvaluesEntryIterator();
	}
}
