package de.elvotec.common.util;

import java.util.Map;

/**
 * A map from names to several string values (as request parameters are).
 */
public interface MultiStringValueMap {

	/**
	 * @return the values or null
	 */
	String[] getParameterValues(String key);

	/**
	 * @return the previous values
	 */
	String[] setParameter(String key, String[] values);

	/**
	 * @return all names with their values
	 */
	Map<String, String[]> getParameters();
}
