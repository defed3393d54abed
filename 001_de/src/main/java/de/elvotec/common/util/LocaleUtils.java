package de.elvotec.common.util;

import java.util.Locale;

/**
 * Helpers for locales. The string form of a locale is "language[_COUNTRY[_variant]]" as
 * {@link Locale#toString()} gives it; "-" is accepted as separator too.
 */
public final class LocaleUtils {

	/**
	 * Volatile so that a locale set by one thread is seen by all others without a lock.
	 */
	private static volatile Locale defaultLocale = Locale.ENGLISH;

	private LocaleUtils() {
	}

	/**
	 * @return the locale as "language_COUNTRY", "" for null
	 */
	public static String toString(Locale locale) {
		return locale == null ? "" : locale.toString();
	}

	/**
	 * Appends the string form of the locale.
	 */
	public static StringBuilder append(StringBuilder sb, Locale locale) {
		return sb.append(toString(locale));
	}

	/**
	 * Appends the string form of the locale.
	 */
	public static MemoryMonitorStringBuilder append(MemoryMonitorStringBuilder sb, Locale locale) {
		return sb.append(toString(locale));
	}

	/**
	 * @return the locale of the string form, or null for null or ""
	 */
	public static Locale toLocale(String locale) {
		return toLocale(locale, null);
	}

	/**
	 * @return the locale of the string form, or the default for null or ""
	 */
	public static Locale toLocale(String locale, Locale defaultValue) {
		// A string of blanks counts as empty too.
		if (locale == null || locale.trim().isEmpty()) {
			return defaultValue;
		}
		return newLocale(locale);
	}

	/**
	 * @return the locale of the string form ("de", "de_DE", "de-DE", "de_DE_variant")
	 */
	public static Locale newLocale(String locale) {
		// The split limit of 3 keeps further underscores in the variant: "de_DE_a_b" gives variant
		// "a_b".
		String[] parts = locale.trim().replace('-', '_').split("_", 3);
		if (parts.length == 1) {
			return new Locale(parts[0]);
		} else if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}

	public static Locale newLocale(String language, String country) {
		// Null parts become "", so the Locale constructor never gets null.
		return new Locale(language == null ? "" : language, country == null ? "" : country);
	}

	/**
	 * @return the language code, "" for null
	 */
	public static String getLanguage(Locale locale) {
		return locale == null ? "" : locale.getLanguage();
	}

	/**
	 * @return the program's default locale (English unless set)
	 */
	public static Locale getDefaultLocale() {
		return defaultLocale;
	}

	public static void setDefaultLocale(Locale locale) {
		// Null is ignored, so the default locale is never null.
		if (locale != null) {
			defaultLocale = locale;
		}
	}
}
