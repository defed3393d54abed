package de.elvotec.util.discovery;

import java.util.Collections;
import java.util.Iterator;

/**
 * Read access to the settings the services are configured with.
 */
public interface ServiceConfiguration {

	/**
	 * @return the value of the key, or defaultValue when the key is not set
	 */
	String getProperty(String key, String defaultValue);

	/**
	 * @return the value of the key as int, or defaultValue when the key is not set or not a number
	 */
	int getInt(String key, int defaultValue);

	/**
	 * @return the value of the key as long, or defaultValue when the key is not set or not a number
	 */
	long getLong(String key, long defaultValue);

	/**
	 * @return true for "true", "yes", "on" or "1" (any case), false for other values, defaultValue
	 *         when the key is not set
	 */
	boolean getBoolean(String key, boolean defaultValue);

	/**
	 * @return the names of the keys that are set, as far as the configuration can list them (none
	 *         by default)
	 */
	default Iterator<String> propertyNames() {
		// Callers must not take an empty iterator to mean that no key is set; the configuration
		// may simply be unable to list its keys.
		return Collections.<String>emptyIterator();
	}
}
