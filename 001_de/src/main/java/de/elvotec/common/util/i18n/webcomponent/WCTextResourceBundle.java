package de.elvotec.common.util.i18n.webcomponent;

import java.util.Map;
import java.util.TreeMap;

/**
 * The texts of a web component's own resource files, with the path of the file per language.
 */
public class WCTextResourceBundle extends AbstractWCResourceBundle {

	/**
	 * Paths are kept per language apart from the texts; setting a path again for a language
	 * replaces it.
	 */
	private final Map<String, String> languagePaths = new TreeMap<>();

	public void setLanguagePath(String language, String path) {
		languagePaths.put(language, path);
	}

	/**
	 * @return the path of the resource file of the language, or null
	 */
	public String getLanguagePath(String language) {
		return languagePaths.get(language);
	}
}
