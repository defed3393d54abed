package de.elvotec.dbaccess.xmaps.content;

import java.io.Serializable;

/**
 * Holds the version comment given when a content is saved.
 */
public class ContentCommentImpl implements ContentComment, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String comment;

	public ContentCommentImpl(String comment)
	{
		this.comment = comment;
	}

	@Override
	public String getComment()
	{
		return comment;
	}

	@Override
	public String toString()
	{
		// Null prints as an empty string, so the comment can be joined to other text without
		// showing the word null.
		return comment == null ? "" : comment;
	}
}
