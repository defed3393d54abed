package de.elvotec.idea.util;

/**
 * Turns a content (markup) into plain text, for example for the full-text search.
 */
public interface ContentTextFilter {

	/**
	 * @return the text without tags, whitespace collapsed
	 */
	String getFilteredText(String content);

	/**
	 * @param maxLength the longest result; longer texts are cut and get the suffix
	 * @param suffix    appended to a cut text
	 */
	String getFilteredText(String content, int maxLength, String suffix);

	boolean isDoReplaceEntities();

	/**
	 * @param doReplaceEntities true to resolve character entities in the text
	 */
	void setDoReplaceEntities(boolean doReplaceEntities);
}
