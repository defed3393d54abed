package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.xmaps.content.group.TextDataExtension;
import de.elvotec.idea.util.ContentTextFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Business logic of {@link TextData}: the text, the search text computed from it and the tags
 * extracted from it. The text processing is done by the {@link TextDataExtension} of the text or
 * XML data.
 */
public class TextDataBao extends BAOBase
{
	/**
	 * XML data uses the XML extension only when one is registered; otherwise it falls back to the
	 * text extension. The text extension may also be null.
	 */
	private TextDataExtension extension(TextData dao)
	{
		if (dao instanceof XmlContentData && BAO.XmlContentData().getExtension() != null)
		{
			return BAO.XmlContentData().getExtension();
		}
		return BAO.TextContentData().getExtension();
	}

	public String getText(TextData dao)
	{
		return dao.getText();
	}

	public void setText(TextData dao, String text)
	{
		dao.setText(text);
		// The update time is set on every call, even when the new text equals the old one. Derived
		// search text and tags are not recomputed here.
		dao.setLastUpdateTime(System.currentTimeMillis());
	}

	public boolean hasSearchTextString(TextData dao)
	{
		// Null and empty both count as having no search text.
		return dao.getSearchTextStrings() != null && dao.getSearchTextStrings().length() > 0;
	}

	public void setSearchText(TextData dao, String searchText)
	{
		dao.setSearchTextStrings(searchText);
	}

	/**
	 * Computes what the mode asks for and stores it in the data (bit 1: search text, bit 2: context
	 * beginning, bit 4: the tags named in params).
	 *
	 * @param filter filter applied to the text, or null
	 * @param params names of the tags to extract, or null
	 */
	public void computeSearchTextString(TextData dao, int mode, ContentTextFilter filter, Iterator<String> params)
	{
		TextDataExtension ext = extension(dao);
		// With no extension registered, nothing is computed and the stored values stay as they
		// were.
		if (ext != null)
		{
			ext.computeSearchTextString(dao, mode, filter, params, false);
		}
	}

	public void computeSearchTextString(TextData dao, int mode, ContentTextFilter filter)
	{
		computeSearchTextString(dao, mode, filter, null);
	}

	/**
	 * Computes again, after the text changed, what was derived from it before (search text,
	 * context beginning, extracted tags).
	 */
	public void recomputeSearchTextString(TextData dao)
	{
		int mode = dao.getAddedRedundancyMode();
		// Mode 0 means nothing was ever derived, so there is nothing to bring up to date.
		if (mode == 0)
		{
			return;
		}
		List<String> tagNames = new ArrayList<String>();
		Iterator<String> iter = dao.extractedTagsKeyIterator();
		while (iter.hasNext())
		{
			String tagName = iter.next();
			// The context beginning comes from mode bit 2, not from the tag names in params, so it
			// is left out of the list.
			if (!CONTEXT_START_TAG.equals(tagName))
			{
				tagNames.add(tagName);
			}
		}
		// The filter of the first computation is not stored, so the recomputation runs without a
		// filter.
		computeSearchTextString(dao, mode, null, tagNames.iterator());
	}

	/**
	 * @return the part of the text around the highlight words
	 */
	public String prepareContext(TextData dao, List<String> highlightWords, ContentTextFilter filter, String rttPrefix)
	{
		// An extension must be registered for this data, or this throws NullPointerException.
		return extension(dao).prepareContext(dao, highlightWords, filter, rttPrefix);
	}

	/**
	 * @return the value of a tag extracted from the text, or null
	 */
	public String getExtractedTagValue(TextData dao, String tagName)
	{
		byte[] value = dao.extractedTagsGet(tagName);
		// A missing tag gives null without touching the extension. A present one needs a
		// registered extension.
		return value == null ? null : extension(dao).byteArrayToString(value);
	}

	/** Name of the extracted tag holding the beginning of the text. */
	public static final String CONTEXT_START_TAG = "rdeContextstart";

	/**
	 * @param useExistingValues true to take the stored context beginning
	 * @param compute unused, the context is computed by the caller when this gives none
	 * @return the stored beginning of the text (null when there is none or it is not to be used)
	 */
	public String getContextBeginningChunk(TextData dao, ContentTextFilter filter, boolean useExistingValues,
			boolean compute)
	{
		return useExistingValues ? getExtractedTagValue(dao, CONTEXT_START_TAG) : null;
	}

	/**
	 * @return the beginning of the text, computed and stored when the data has none yet
	 */
	public String getContextBeginningChunk(TextData dao, ContentTextFilter filter)
	{
		String result = getExtractedTagValue(dao, CONTEXT_START_TAG);
		if (result == null)
		{
			// Mode 2 computes only the context beginning. If the extension yields none, null is
			// returned and the next call computes again.
			computeSearchTextString(dao, 2, filter, null);
			result = getExtractedTagValue(dao, CONTEXT_START_TAG);
		}
		return result;
	}
}
