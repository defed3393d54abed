package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.xmaps.content.group.TextDataExtension;

/**
 * Hooks the persistence layer calls back into for text content data. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface TextContentDataExtension extends TextDataExtension
{
	/**
	 * Receives HTML and returns the result as a String.
	 */
	String split(String html);
}
