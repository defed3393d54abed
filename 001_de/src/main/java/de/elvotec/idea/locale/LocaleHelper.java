package de.elvotec.idea.locale;

import de.elvotec.common.util.LocaleUtils;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Locale services of the program: the default locale, the locales of the user interface and
 * conversions between locales and their string forms.
 */
public class LocaleHelper {

	/** An empty locale array. */
	public static final Locale[] EMPTY_LOCALE_ARRAY = new Locale[0];

	private static final LocaleHelper INSTANCE = new LocaleHelper();

	/**
	 * Volatile so a replacement made by setGuiLocales is seen by other threads; only copies of the
	 * array are ever handed out.
	 */
	private volatile Locale[] guiLocales = { Locale.ENGLISH, Locale.GERMAN };

	protected LocaleHelper() {
	}

	public static LocaleHelper getInstance() {
		return INSTANCE;
	}

	public Locale getDefaultLocale() {
		return LocaleUtils.getDefaultLocale();
	}

	public String getDefaultLocaleString() {
		return LocaleUtils.toString(getDefaultLocale());
	}

	/**
	 * @return the locales of the user interface
	 */
	public Locale[] getGuiLocales() {
		// A copy, so callers cannot change the shared array.
		return guiLocales.clone();
	}

	public void setGuiLocales(Locale[] locales) {
		// Null or an empty array keeps the current locales, so the list is never empty.
		if (locales != null && locales.length > 0) {
			guiLocales = locales.clone();
		}
	}

	/**
	 * @return the ids of the user interface locales as the management server names them (ISO 639-2
	 *         language codes in upper case, such as "ENG")
	 */
	public String[] getCmsGuiLocaleIds() {
		Locale[] locales = getGuiLocales();
		String[] result = new String[locales.length];
		for (int i = 0; i < locales.length; i++) {
			result[i] = getCmsGuiLocaleIdForLocale(locales[i]);
		}
		return result;
	}

	/**
	 * @return the management server id of the locale's language, such as "DEU"
	 */
	public String getCmsGuiLocaleIdForLocale(Locale locale) {
		// A null locale stands for the default locale.
		Locale l = locale == null ? getDefaultLocale() : locale;
		try {
			return l.getISO3Language().toUpperCase(Locale.ENGLISH);
		} catch (MissingResourceException ex) {
			return l.getLanguage().toUpperCase(Locale.ENGLISH);
		}
	}

	public String getLanguage(Locale locale) {
		return LocaleUtils.getLanguage(locale);
	}

	/**
	 * @return the locale of the string form, or the default locale for null or ""
	 */
	public Locale toLocale(String locale) {
		return LocaleUtils.toLocale(locale, getDefaultLocale());
	}

	public String toString(Locale locale) {
		return LocaleUtils.toString(locale);
	}

	public Locale newLocale(String language, String country) {
		return LocaleUtils.newLocale(language, country);
	}
}
