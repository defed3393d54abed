package de.elvotec.idea.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Access to named, multi-valued parameters. Names are paths whose parts are separated by '.';
 * iterating a handler gives the names of all its parameters.
 */
public interface ParameterHandler extends Iterable<String>, java.io.Serializable {

	/** @return the values or null if the parameter is not set */
	String[] getParameterValues(String key);

	/** @return the values with encrypted (password) values decrypted */
	String[] getParameterValuesDecrypted(String key);

	/** @return the first value or null */
	String getParameter(String key);

	/** @return the value at the index or null */
	String getParameter(String key, int index);

	/** @return the first value decrypted or null */
	String getParameterDecrypted(String key);

	/** @return the number of values of the parameter */
	int getValueCount(String key);

	/** @return all parameters */
	Map<String, String[]> getParameters();

	/** @return the previous values */
	String[] setParameter(String key, String[] values);

	/** @return the previous values */
	String[] setParameter(String key, String value);

	/** Sets the value at the index, extending the values with "" as needed. @return the previous values */
	String[] setParameter(String key, String value, int index);

	/** Appends the value. @return the previous values */
	String[] addParameter(String key, String value);

	/** Inserts the value at the index (negative: append). @return the previous values */
	String[] addParameter(String key, String value, int index);

	/** Appends the value, unless it is there and duplicates are not allowed. @return the previous values */
	String[] addParameter(String key, String value, boolean allowDuplicateValues);

	/** Inserts the value at the index, unless it is there and duplicates are not allowed. @return the previous values */
	String[] addParameter(String key, String value, boolean allowDuplicateValues, int index);

	/** Appends the text to the first value. @return the new value */
	String concatParameter(String key, String value);

	/** Appends the text to the value at the index. @return the previous values */
	String[] concatParameter(String key, String value, int index);

	/** Adds step to the numeric first value. @return the new value */
	String increaseParameter(String key, int step);

	/** Adds step to the numeric value at the index. @return the previous values */
	String[] increaseParameter(String key, int step, int index);

	/** @return the removed values */
	String[] removeParameter(String key);

	/** Removes the value at the index. @return the previous values */
	String[] removeParameter(String key, int index);

	/** Removes the given values. @return the previous values */
	String[] removeParameterValue(String key, String[] values);

	/** Removes the parameter and all parameters below it. */
	void removeAttribute(String key);

	/** Removes empty values of the parameter (and the parameter if none is left). */
	void cleanUpParameter(String key);

	/** @return the names of the direct children of the path ("" for the top level) */
	List<String> getChildren(String name);

	/** @return true if the path has children */
	boolean hasChildren(String name);

	/**
	 * The kind of implementation, e.g. MAP, PROXY or JXPATH.
	 */
	ParameterHandlerConstants.ParameterHandlerType getType();

	/**
	 * @return the name given to the handler ("" if none)
	 */
	String getName();

	/**
	 * MapParameterHandler.toString masks the values of a name with the password flag.
	 * ProxyParameterHandler reports a flag if either it or the original has it set.
	 */
	boolean isPasswordFlag(String key);

	/**
	 * Flags are metadata kept per name, apart from the values; see hasMetadata.
	 */
	void setPasswordFlag(String key, boolean passwordFlag);

	/**
	 * With ProxyParameterHandler, a flag set on the original cannot be cleared through the proxy.
	 */
	boolean isReadOnlyFlag(String key);

	void setReadOnlyFlag(String key, boolean readOnlyFlag);

	/**
	 * The persistent flag is per name, like the other flags.
	 */
	boolean isPersistentFlag(String key);

	void setPersistentFlag(String key, boolean persistentFlag);

	/** @return true if the parameter has flags (metadata) */
	boolean hasMetadata(String key);

	/** @return the estimated memory size in bytes, or -1 if unknown */
	long size();

	/**
	 * Redeclared from Iterable. It gives parameter names, not values; MapParameterHandler iterates
	 * over a copy of the names.
	 */
	@Override
	Iterator<String> iterator();
}
