package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.xmaps.content.group.TextDataExtension;
import org.w3c.dom.Document;

/**
 * Hooks the persistence layer calls back into for XML content data. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface XmlContentDataExtension extends TextDataExtension
{
	/**
	 * Returns the text to store; prettyPrint true asks for reformatted text.
	 */
	String checkXml(String docStr, boolean prettyPrint);

	/**
	 * Used by XmlContentDataBao.set to turn a document into the stored text.
	 */
	String dom2String(Document doc);
}
