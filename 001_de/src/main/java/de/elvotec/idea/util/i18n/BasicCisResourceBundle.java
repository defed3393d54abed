package de.elvotec.idea.util.i18n;

/**
 * Texts of the user interface by key.
 */
public interface BasicCisResourceBundle {

	/**
	 * @return the text of the key (the key itself if there is none)
	 */
	String get(String key);
}
