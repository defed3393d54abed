/*
 * Declares the properties of text data: the text and its encoding, the stored search text, the
 * redundancy-mode bits, a dynamic flag, a map from tag names to extracted byte values, and a
 * cached DOM document.
 */
package de.elvotec.dbaccess.xmaps.content;

import java.util.Iterator;
import java.util.Map;
import org.w3c.dom.Document;

/**
 * Content data holding text (with search text, extracted tags and a cached DOM).
 */
public interface TextData extends ContentData
{
	String getText();

	void setText(String value);

	String getEncoding();

	void setEncoding(String value);

	String getSearchTextStrings();

	void setSearchTextStrings(String value);

	/**
	 * Bit 1 is search text, bit 2 is context beginning and bit 4 is named tags; 0 makes
	 * recomputation skip everything.
	 */
	int getAddedRedundancyMode();

	void setAddedRedundancyMode(int value);

	boolean getDynamic();

	void setDynamic(boolean value);

	byte[] extractedTagsGet(String key);

	byte[] extractedTagsPut(String key, byte[] value);

	byte[] extractedTagsRemove(String key);

	boolean extractedTagsContainsKey(String key);

	int extractedTagsSize();

	boolean extractedTagsIsEmpty();

	void extractedTagsClear();

	Iterator<byte[]> extractedTagsIterator();

	Iterator<String> extractedTagsKeyIterator();

	Iterator<Map.Entry<String, byte[]>> extractedTagsEntryIterator();

	Document getDocDOM();

	void setDocDOM(Document value);
}
