package de.elvotec.common.util.i18n.webcomponent;

import java.util.Map;

/**
 * Builds a resource bundle from the data of a web component.
 */
public interface WCResourceBundleParser {

	WCResourceBundle parse(Map languageFiles);

	/**
	 * Only texts the filter accepts go into the bundle.
	 */
	WCResourceBundle parse(Map languageFiles, WCResourceBundleEntryFilter filter);
}
