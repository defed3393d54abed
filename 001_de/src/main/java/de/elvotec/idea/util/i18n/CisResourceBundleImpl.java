package de.elvotec.idea.util.i18n;

import java.util.Locale;

/**
 * Gives the resource bundles of the user interface texts ({@link CisResourceBundle}).
 */
public class CisResourceBundleImpl extends CisResourceBundle {

	public CisResourceBundleImpl() {
	}

	/**
	 * @return the bundle of the default locale
	 */
	public static CisResourceBundle getBundle() {
		return CisResourceBundle.getBundle();
	}

	/**
	 * @return the bundle of the locale
	 */
	public static CisResourceBundle getBundle(Locale locale) {
		// A null locale means English here, not the locale of getBundle().
		return CisResourceBundle.getBundle(locale == null ? Locale.ENGLISH : locale);
	}
}
