package de.elvotec.common.util.i18n.webcomponent;

import java.util.Map;
import java.util.Set;

/**
 * Texts of a web component by language and key.
 */
public interface WCResourceBundle {

	/**
	 * The id goes into the XML exports; a null id is written as an empty attribute.
	 */
	String getId();

	void setId(String id);

	/**
	 * Sets the text of the key in the language ("DEFAULT" for the internal text).
	 */
	void addLanguageEntry(String language, String key, String value);

	/**
	 * @return the languages with texts
	 */
	Set<String> getLanguages();

	/**
	 * @return the texts of the language by key
	 */
	Map<String, String> getEntries(String language);
}
