/*
 * Stores parameters as name to string-array entries in one map that every method reads and writes
 * directly; getParameters hands out that same map, so changes through it show in the handler.
 */
package de.elvotec.idea.util;

import de.elvotec.common.util.MultiStringValueMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameter handler on a map of names to values. The map is used as given (not copied), so a
 * concurrent map gives a thread-safe handler.
 */
public class MapParameterHandler extends AbstractParameterHandler implements MultiStringValueMap {

	private static final long serialVersionUID = 1L;

	private final Map<String, String[]> map;

	public MapParameterHandler() {
		this(new LinkedHashMap<>());
	}

	public MapParameterHandler(Map<String, String[]> map) {
		// A null map is replaced by a LinkedHashMap, which keeps parameters in the order they were
		// set.
		this.map = map == null ? new LinkedHashMap<>() : map;
	}

	@Override
	public ParameterHandlerConstants.ParameterHandlerType getType() {
		return ParameterHandlerConstants.ParameterHandlerType.MAP;
	}

	@Override
	public String[] getParameterValues(String key) {
		return key == null ? null : map.get(key);
	}

	@Override
	public String[] setParameter(String key, String[] values) {
		// Null values delete the key and return what was there, as removeParameter does.
		if (values == null) {
			return map.remove(key);
		}
		return map.put(key, values);
	}

	@Override
	public String[] removeParameter(String key) {
		return key == null ? null : map.remove(key);
	}

	/**
	 * Removes all parameters.
	 */
	public void removeAllParameters() {
		map.clear();
	}

	@Override
	public Map<String, String[]> getParameters() {
		return map;
	}

	@Override
	public Iterator<String> iterator() {
		// Iterates over a copy of the keys, so callers can set or remove parameters while
		// iterating.
		return new ArrayList<>(map.keySet()).iterator();
	}

	@Override
	public boolean equals(Object obj) {
		// Map equality compares the array values by identity, so equal handlers must share the
		// same array objects.
		return obj instanceof MapParameterHandler && ((MapParameterHandler) obj).map.equals(map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(entry.getKey()).append('=');
			// Values of password keys or filtered keys are masked, so they never reach logs
			// through toString.
			sb.append(isPasswordFlag(entry.getKey()) || BasicStringTool.isFilteredString(entry.getKey()) ? "*****" : java.util.Arrays.toString(entry.getValue()));
		}
		return sb.append('}').toString();
	}
}
