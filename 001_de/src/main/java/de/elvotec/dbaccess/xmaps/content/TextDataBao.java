package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.xmaps.content.group.TextDataExtension;
import de.elvotec.idea.util.ContentTextFilter;

import java.util.Iterator;
import java.util.List;

/**
 * Business logic of {@link TextData}: the text, the search text computed from it and the tags
 * extracted from it. The text processing is done by the {@link TextDataExtension} of the text or
 * XML data.
 */
public class TextDataBao extends BAOBase
{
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
		dao.setLastUpdateTime(System.currentTimeMillis());
	}

	public boolean hasSearchTextString(TextData dao)
	{
		return dao.getSearchTextStrings() != null && dao.getSearchTextStrings().length() > 0;
	}

	public void setSearchText(TextData dao, String searchText)
	{
		dao.setSearchTextStrings(searchText);
	}

	/**
	 * Computes the search text of the data and stores it.
	 *
	 * @param mode how the text is prepared (0: plain text of the data)
	 * @param filter filter applied to the text, or null
	 * @param params parameters of the filter, or null
	 */
	public void computeSearchTextString(TextData dao, int mode, ContentTextFilter filter, Iterator<String> params)
	{
		TextDataExtension ext = extension(dao);
		if (ext != null)
		{
			dao.setSearchTextStrings(ext.computeSearchTextString(dao, mode, filter, params, false));
		}
	}

	/**
	 * Computes the search text again after the text changed.
	 */
	public void recomputeSearchTextString(TextData dao)
	{
		computeSearchTextString(dao, dao.getAddedRedundancyMode(), null, null);
	}

	/**
	 * @return the part of the text around the highlight words
	 */
	public String prepareContext(TextData dao, List<String> highlightWords, ContentTextFilter filter, String rttPrefix)
	{
		return extension(dao).prepareContext(dao, highlightWords, filter, rttPrefix);
	}

	/**
	 * @return the value of a tag extracted from the text, or null
	 */
	public String getExtractedTagValue(TextData dao, String tagName)
	{
		byte[] value = dao.extractedTagsGet(tagName);
		return value == null ? null : extension(dao).byteArrayToString(value);
	}

	/** Length of the context taken from the beginning of a text. */
	public static final int CONTEXT_CHUNK_LENGTH = 255;

	/**
	 * @param useExistingValues true to use the stored search text when there is one
	 * @param wholeWords true to cut the chunk at the last blank before the limit
	 * @return the beginning of the search text of the data, at most
	 *         {@link #CONTEXT_CHUNK_LENGTH} characters
	 */
	public String getContextBeginningChunk(TextData dao, ContentTextFilter filter, boolean useExistingValues,
			boolean wholeWords)
	{
		String text = useExistingValues && hasSearchTextString(dao) ? dao.getSearchTextStrings()
				: extension(dao).computeSearchTextString(dao, 0, filter, null, useExistingValues);
		if (text == null || text.length() <= CONTEXT_CHUNK_LENGTH)
		{
			return text;
		}
		String chunk = text.substring(0, CONTEXT_CHUNK_LENGTH);
		int blank = chunk.lastIndexOf(' ');
		return wholeWords && blank > 0 ? chunk.substring(0, blank) : chunk;
	}
}
