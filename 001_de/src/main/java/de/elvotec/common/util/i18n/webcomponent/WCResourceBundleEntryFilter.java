package de.elvotec.common.util.i18n.webcomponent;

/**
 * Chooses the texts taken into a resource bundle.
 */
public interface WCResourceBundleEntryFilter {

	/**
	 * @return true to take the text
	 */
	boolean accept(String language, String key, String value);
}
