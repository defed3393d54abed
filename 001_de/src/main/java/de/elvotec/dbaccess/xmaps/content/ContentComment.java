package de.elvotec.dbaccess.xmaps.content;

/**
 * The version comment of a content.
 */
public interface ContentComment
{
	/**
	 * ContentCommentImpl returns the comment as it was given, null included.
	 */
	String getComment();
}
