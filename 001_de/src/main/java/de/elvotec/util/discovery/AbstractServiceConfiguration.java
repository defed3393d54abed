package de.elvotec.util.discovery;

/**
 * Base of a configuration source: subclasses give {@link #getProperty(String, String)}, the typed
 * getters are derived from it.
 */
public abstract class AbstractServiceConfiguration implements ServiceConfiguration {

	@Override
	public abstract String getProperty(String key, String defaultValue);

	@Override
	public int getInt(String key, int defaultValue) {
		String value = getProperty(key, null);
		if (value != null) {
			try {
				// Trimmed: " 42 " gives 42; "4.2" or a value beyond the int range gives the
				// default.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException ex) {
				// not a number: the default applies
			}
		}
		return defaultValue;
	}

	@Override
	public long getLong(String key, long defaultValue) {
		String value = getProperty(key, null);
		if (value != null) {
			try {
				return Long.parseLong(value.trim());
			} catch (NumberFormatException ex) {
				// not a number: the default applies
			}
		}
		return defaultValue;
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getProperty(key, null);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		// Only a missing key gives the default; any other text, e.g. "maybe", is false even when
		// the default is true.
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)
				|| "1".equals(value);
	}
}
