/*
 * Creates text content data with UTF-8 encoding and one current time as both creation and last
 * update time. Text changes go through the TextData business logic, so the update time and the
 * derived search values follow the text.
 */
package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link TextContentData}.
 */
public class TextContentDataBao extends BAOBase
{
	private TextContentDataExtension extension;

	public void setExtension(TextContentDataExtension extension)
	{
		this.extension = extension;
	}

	public TextContentDataExtension getExtension()
	{
		return extension;
	}

	public TextContentData newTextContentData()
	{
		TextContentData result = new TextContentDataImpl();
		long now = System.currentTimeMillis();
		result.setCreationTime(now);
		result.setLastUpdateTime(now);
		result.setEncoding("UTF-8");
		return result;
	}

	public TextContentData newTextContentData(String text)
	{
		TextContentData result = newTextContentData();
		setText(result, text);
		return result;
	}

	public String getText(TextContentData dao)
	{
		return dao.getText();
	}

	public void setText(TextContentData dao, String text)
	{
		BAO.TextData().setText(dao, text);
		// Must run after the text is set so the derived values come from the new text.
		BAO.TextData().recomputeSearchTextString(dao);
	}
}
