package de.elvotec.idea.locale;

import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.SimpleParameterHandler;

import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The system properties of the program. A value is looked up in the Java system properties
 * first, then in the program's settings (filled from the configuration file startup.conf by
 * {@link de.elvotec.config.api.ConfigurationHelper}).
 */
public final class SysProp {

	/** Setting of the default language of the program. */
	public static final String PROP_DEFAULT_LANGUAGE = "reddot.locale.default.language";
	/** Setting of the default country of the program. */
	public static final String PROP_DEFAULT_COUNTRY = "reddot.locale.default.country";
	/** Setting of the default encoding ("reddot.encoding.default.LOCALE" per locale). */
	public static final String PROP_DEFAULT_ENCODING = "reddot.encoding.default";

	/**
	 * Holds only the program's settings; the Java system properties are read separately and take
	 * precedence.
	 */
	private static final Properties PROPERTIES = new Properties();

	/**
	 * Volatile so a flag set by one thread is seen by the others.
	 */
	private static volatile boolean initialised;

	private SysProp() {
	}

	/**
	 * @return the value from the Java system properties, else from the settings, else null
	 */
	public static String getProperty(String key) {
		// A Java system property, for example one given with -D, hides a setting with the same
		// key.
		String value = System.getProperty(key);
		return value != null ? value : PROPERTIES.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Sets a value of the settings.
	 */
	public static void setProperty(String key, String value) {
		// A null value removes the key, since Properties does not accept null values.
		if (value == null) {
			PROPERTIES.remove(key);
		} else {
			PROPERTIES.setProperty(key, value);
		}
	}

	/**
	 * @return the settings themselves (not the Java system properties)
	 */
	public static Properties getProperties() {
		return PROPERTIES;
	}

	/**
	 * @return the names of the settings and the Java system properties, sorted
	 */
	public static Iterator<String> propertyNames() {
		// The TreeSet sorts the names and keeps a key present in both sources only once.
		TreeSet<String> names = new TreeSet<>(PROPERTIES.stringPropertyNames());
		names.addAll(System.getProperties().stringPropertyNames());
		return names.iterator();
	}

	/**
	 * @return the value as Integer, or null if it is missing or no number
	 */
	public static Integer getInteger(String key) {
		String value = getProperty(key);
		if (value != null) {
			try {
				// Trimmed, so " 42 " reads as 42; an overflowing value such as "3000000000" counts
				// as no number and gives null.
				return Integer.valueOf(value.trim());
			} catch (NumberFormatException ex) {
				// null below
			}
		}
		return null;
	}

	/**
	 * @return the value as Integer, or the default if it is missing or no number
	 */
	public static Integer getInteger(String key, int defaultValue) {
		String value = getProperty(key);
		if (value != null) {
			try {
				return Integer.valueOf(value.trim());
			} catch (NumberFormatException ex) {
				// default below
			}
		}
		return defaultValue;
	}

	/**
	 * @return the value as Long, or the default if it is missing or no number
	 */
	public static Long getLong(String key, long defaultValue) {
		String value = getProperty(key);
		if (value != null) {
			try {
				return Long.valueOf(value.trim());
			} catch (NumberFormatException ex) {
				// default below
			}
		}
		return defaultValue;
	}

	/**
	 * @return true if the value is "true" (any case)
	 */
	public static boolean getBoolean(String key) {
		// A missing value reads as "false"; any value other than "true" in any case, "yes" for
		// example, is false.
		return Boolean.parseBoolean(getProperty(key, "false").trim());
	}

	/**
	 * @return the value as int, or the default if it is missing or no number
	 */
	public static int getSystemPropertyOrDefault(String key, int defaultValue) {
		return getInteger(key, defaultValue);
	}

	/**
	 * @return the encoding for the locale ("reddot.encoding.default.LOCALE", else
	 *         "reddot.encoding.default", else UTF-8)
	 */
	public static String getLocaleEncoding(Locale locale) {
		// Lookup order: the key with the full locale string, then with the language only (for
		// example "reddot.encoding.default.de"), then the plain key, then UTF-8. A null locale
		// goes straight to the plain key.
		String value = locale == null ? null : getProperty(PROP_DEFAULT_ENCODING + "." + LocaleUtils.toString(locale));
		if (value == null && locale != null) {
			value = getProperty(PROP_DEFAULT_ENCODING + "." + locale.getLanguage());
		}
		return value != null ? value : getProperty(PROP_DEFAULT_ENCODING, "UTF-8");
	}

	public static String getDefLanguage() {
		return getProperty(PROP_DEFAULT_LANGUAGE, LocaleUtils.getDefaultLocale().getLanguage());
	}

	public static String getDefCountry() {
		return getProperty(PROP_DEFAULT_COUNTRY, LocaleUtils.getDefaultLocale().getCountry());
	}

	/**
	 * Applies the settings that the program keeps outside (the default locale).
	 */
	public static void initSystemProps() {
		String language = getProperty(PROP_DEFAULT_LANGUAGE);
		// A blank language leaves the default locale unchanged; a missing country becomes "".
		if (language != null && !language.trim().isEmpty()) {
			LocaleUtils.setDefaultLocale(LocaleUtils.newLocale(language.trim(), getProperty(PROP_DEFAULT_COUNTRY, "").trim()));
		}
	}

	public static boolean isInitialised() {
		return initialised;
	}

	public static void setInitialised(boolean isInitialised) {
		initialised = isInitialised;
	}

	/**
	 * @return the properties as a read-only parameter handler
	 */
	public static ParameterHandler getParameterHandler() {
		return new SysPropParameterHandler();
	}

	private static final class SysPropParameterHandler extends SimpleParameterHandler {

		private static final long serialVersionUID = 1L;

		@Override
		public ParameterHandlerConstants.ParameterHandlerType getType() {
			return ParameterHandlerConstants.ParameterHandlerType.SIMPLE;
		}

		@Override
		public String[] getParameterValues(String key) {
			String value = getProperty(key);
			// An unknown key gives null rather than an empty array.
			return value == null ? null : new String[] { value };
		}

		@Override
		public Iterator<String> iterator() {
			// Iterates the names of both sources, like propertyNames().
			return propertyNames();
		}
	}
}
