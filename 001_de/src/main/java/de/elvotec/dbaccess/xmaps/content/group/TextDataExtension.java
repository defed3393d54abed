package de.elvotec.dbaccess.xmaps.content.group;

import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.idea.util.ContentTextFilter;
import java.util.Iterator;
import java.util.List;
import org.w3c.dom.Document;

/**
 * Hooks the persistence layer calls back into for text data. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface TextDataExtension
{
	String[] splitString(String aText);

	String dom2String(Document doc);

	Document toDom(String xml);

	/**
	 * An Iterator can be walked only once, so each call needs its own params iterator rather than
	 * one shared with other callers.
	 */
	String computeSearchTextString(TextData dao, int mode, ContentTextFilter cf, Iterator<String> params, boolean useExistingValues);

	String prepareContext(TextData dao, List<String> highlightWords, ContentTextFilter cf, String rttPrefix);

	String byteArrayToString(byte[] bytes);

	byte[] stringTobyteArray(String text);
}
