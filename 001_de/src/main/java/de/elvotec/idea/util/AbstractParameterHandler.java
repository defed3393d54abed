/*
 * Implements the whole parameter handler interface on top of three abstract value operations, so a
 * subclass only supplies storage. Each convenience write is a read-modify-write: it reads the
 * array with getParameterValues, copies it into a mutable list, changes the list and writes it
 * back through setParameter(key, String[]). The tree-wide operations (getParameters,
 * removeAttribute, size) walk the names from iterator(). The default iterator recurses through
 * getChildren, whose default reads iterator(), so a subclass must override at least one of the
 * two.
 */
package de.elvotec.idea.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the parameter handlers: all methods are built on {@link #getParameterValues(String)},
 * {@link #setParameter(String, String[])} and {@link #removeParameter(String)}. A subclass
 * overrides {@link #iterator()} or {@link #getChildren(String)} (each default uses the other).
 * The flags are kept in memory.
 */
public abstract class AbstractParameterHandler implements ParameterHandler, Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";

	/**
	 * Each map works as a set: a present key means the flag is on, and setFlag removes the key
	 * instead of storing FALSE, so containsKey is the whole test; ConcurrentHashMap rejects a null
	 * key with a NullPointerException.
	 */
	private final Map<String, Boolean> passwordFlags = new ConcurrentHashMap<>();
	private final Map<String, Boolean> readOnlyFlags = new ConcurrentHashMap<>();
	private final Map<String, Boolean> persistentFlags = new ConcurrentHashMap<>();

	@Override
	public abstract String[] getParameterValues(String key);

	@Override
	public abstract String[] setParameter(String key, String[] values);

	@Override
	public abstract String[] removeParameter(String key);

	@Override
	public abstract ParameterHandlerConstants.ParameterHandlerType getType();

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Names the handler (e.g. after the part of a tree it shows).
	 */
	public void setName(String name) {
		// Null is stored as "", so getName never returns null.
		this.name = name == null ? "" : name;
	}

	@Override
	public String[] getParameterValuesDecrypted(String key) {
		// Returns the plain values by default; getParameterDecrypted reads through this method, so
		// overriding it changes both.
		return getParameterValues(key);
	}

	@Override
	public String getParameter(String key) {
		return getParameter(key, 0);
	}

	@Override
	public String getParameter(String key, int index) {
		String[] values = getParameterValues(key);
		// A negative or too large index gives null instead of an exception: values {"a","b"} with
		// index 2 give null.
		return values != null && index >= 0 && index < values.length ? values[index] : null;
	}

	@Override
	public String getParameterDecrypted(String key) {
		String[] values = getParameterValuesDecrypted(key);
		return values != null && values.length > 0 ? values[0] : null;
	}

	@Override
	public int getValueCount(String key) {
		String[] values = getParameterValues(key);
		return values == null ? 0 : values.length;
	}

	@Override
	public Map<String, String[]> getParameters() {
		// The LinkedHashMap keeps the iterator's order; names whose values are null, such as nodes
		// with children only, are left out.
		Map<String, String[]> result = new LinkedHashMap<>();
		Iterator<String> names = iterator();
		while (names.hasNext()) {
			String key = names.next();
			String[] values = getParameterValues(key);
			if (values != null) {
				result.put(key, values);
			}
		}
		return result;
	}

	@Override
	public String[] setParameter(String key, String value) {
		// A null value becomes a null array, so what happens then is decided by the subclass's
		// setParameter.
		return setParameter(key, value == null ? null : new String[] { value });
	}

	@Override
	public String[] setParameter(String key, String value, int index) {
		String[] old = getParameterValues(key);
		List<String> values = toList(old);
		// A negative index appends; otherwise the list is padded with "" up to the index, e.g.
		// {"a"} with index 3 and "x" becomes {"a","","","x"}; the old array is returned, not the
		// new one.
		if (index < 0) {
			values.add(value);
		} else {
			while (values.size() <= index) {
				values.add("");
			}
			values.set(index, value);
		}
		setParameter(key, values.toArray(new String[0]));
		return old;
	}

	@Override
	public String[] addParameter(String key, String value) {
		return addParameter(key, value, true, -1);
	}

	@Override
	public String[] addParameter(String key, String value, int index) {
		return addParameter(key, value, true, index);
	}

	@Override
	public String[] addParameter(String key, String value, boolean allowDuplicateValues) {
		return addParameter(key, value, allowDuplicateValues, -1);
	}

	@Override
	public String[] addParameter(String key, String value, boolean allowDuplicateValues, int index) {
		String[] old = getParameterValues(key);
		List<String> values = toList(old);
		// List.contains compares with equals, so a null value matches an existing null; an index
		// at or past the end appends without padding, and a suppressed duplicate writes nothing.
		if (allowDuplicateValues || !values.contains(value)) {
			if (index < 0 || index >= values.size()) {
				values.add(value);
			} else {
				values.add(index, value);
			}
			setParameter(key, values.toArray(new String[0]));
		}
		return old;
	}

	@Override
	public String concatParameter(String key, String value) {
		String current = getParameter(key);
		// Null parts count as "": current "ab" with value null gives "ab"; only index 0 is
		// rewritten, so the other values stay.
		String result = (current == null ? "" : current) + (value == null ? "" : value);
		setParameter(key, result, 0);
		return result;
	}

	@Override
	public String[] concatParameter(String key, String value, int index) {
		String current = getParameter(key, index);
		return setParameter(key, (current == null ? "" : current) + (value == null ? "" : value), index);
	}

	@Override
	public String increaseParameter(String key, int step) {
		// A missing or non-numeric value counts as 0, so value "x" with step 5 becomes "5".
		String result = Long.toString(BasicStringTool.toLong(getParameter(key), 0L) + step);
		setParameter(key, result, 0);
		return result;
	}

	@Override
	public String[] increaseParameter(String key, int step, int index) {
		return setParameter(key, Long.toString(BasicStringTool.toLong(getParameter(key, index), 0L) + step), index);
	}

	@Override
	public String[] removeParameter(String key, int index) {
		String[] old = getParameterValues(key);
		if (old != null && index >= 0 && index < old.length) {
			List<String> values = toList(old);
			values.remove(index);
			// Removing the last value deletes the parameter instead of storing an empty array; an
			// out-of-range index writes nothing.
			if (values.isEmpty()) {
				removeParameter(key);
			} else {
				setParameter(key, values.toArray(new String[0]));
			}
		}
		return old;
	}

	@Override
	public String[] removeParameterValue(String key, String[] toRemove) {
		String[] old = getParameterValues(key);
		if (old != null && toRemove != null) {
			List<String> values = toList(old);
			// removeAll drops every occurrence of each listed value; if nothing matched, no write
			// is made.
			values.removeAll(Arrays.asList(toRemove));
			if (values.isEmpty()) {
				removeParameter(key);
			} else if (values.size() != old.length) {
				setParameter(key, values.toArray(new String[0]));
			}
		}
		return old;
	}

	@Override
	public void removeAttribute(String key) {
		// The separator is part of the prefix, so key "a" removes "a" and its descendants but not
		// a sibling such as "ab"; names are collected first and removed after the walk.
		String prefix = key + ParameterHandlerConstants.PATH_SEPARATOR;
		List<String> toRemove = new ArrayList<>();
		Iterator<String> names = iterator();
		while (names.hasNext()) {
			String name = names.next();
			if (name.equals(key) || name.startsWith(prefix)) {
				toRemove.add(name);
			}
		}
		// The key itself is removed even when the iterator did not list it.
		if (!toRemove.contains(key)) {
			toRemove.add(key);
		}
		for (String name : toRemove) {
			removeParameter(name);
		}
	}

	@Override
	public void cleanUpParameter(String key) {
		String[] old = getParameterValues(key);
		if (old != null) {
			List<String> values = new ArrayList<>();
			for (String value : old) {
				// Null and "" values are dropped; if none remain, the parameter is deleted.
				if (!BasicStringTool.isEmptyString(value)) {
					values.add(value);
				}
			}
			if (values.isEmpty()) {
				removeParameter(key);
			} else if (values.size() != old.length) {
				setParameter(key, values.toArray(new String[0]));
			}
		}
	}

	/**
	 * Lists the children found by {@link #iterator()}.
	 */
	@Override
	public List<String> getChildren(String name) {
		return CommonParameterHandlerUtils.getChildren(iterator(), name);
	}

	@Override
	public boolean hasChildren(String name) {
		// Builds the full child list just to test it for emptiness.
		return !getChildren(name).isEmpty();
	}

	/**
	 * Walks the tree given by {@link #getChildren(String)} and lists the names that have values.
	 */
	@Override
	public Iterator<String> iterator() {
		List<String> result = new ArrayList<>();
		collect("", result);
		return result.iterator();
	}

	/**
	 * Depth first: a name is listed before its descendants, and nodes without values are still
	 * descended into; children of the root path "" get no leading separator.
	 */
	private void collect(String path, List<String> result) {
		for (String child : getChildren(path)) {
			String name = path.isEmpty() ? child : path + ParameterHandlerConstants.PATH_SEPARATOR + child;
			if (getParameterValues(name) != null) {
				result.add(name);
			}
			collect(name, result);
		}
	}

	@Override
	public boolean isPasswordFlag(String key) {
		return passwordFlags.containsKey(key);
	}

	@Override
	public void setPasswordFlag(String key, boolean passwordFlag) {
		setFlag(passwordFlags, key, passwordFlag);
	}

	@Override
	public boolean isReadOnlyFlag(String key) {
		return readOnlyFlags.containsKey(key);
	}

	@Override
	public void setReadOnlyFlag(String key, boolean readOnlyFlag) {
		setFlag(readOnlyFlags, key, readOnlyFlag);
	}

	@Override
	public boolean isPersistentFlag(String key) {
		return persistentFlags.containsKey(key);
	}

	@Override
	public void setPersistentFlag(String key, boolean persistentFlag) {
		setFlag(persistentFlags, key, persistentFlag);
	}

	@Override
	public boolean hasMetadata(String key) {
		return isPasswordFlag(key) || isReadOnlyFlag(key) || isPersistentFlag(key);
	}

	/**
	 * Estimates the memory of the names and values (two bytes a character).
	 */
	@Override
	public long size() {
		// Each name counts 2 bytes a character plus 16, each value the same, and a null value 8:
		// key "ab" with {"xyz", null} gives 20 + 22 + 8 = 50.
		long result = 0;
		for (Map.Entry<String, String[]> entry : getParameters().entrySet()) {
			result += 2L * entry.getKey().length() + 16;
			if (entry.getValue() != null) {
				for (String value : entry.getValue()) {
					result += value == null ? 8 : 2L * value.length() + 16;
				}
			}
		}
		return result;
	}

	private static void setFlag(Map<String, Boolean> flags, String key, boolean flag) {
		if (flag) {
			flags.put(key, Boolean.TRUE);
		} else {
			flags.remove(key);
		}
	}

	private static List<String> toList(String[] values) {
		// The copy is needed because Arrays.asList is fixed-size and writes through to the array,
		// which would change the old array the callers return.
		return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
	}

	@Override
	public String toString() {
		// Calls the abstract getType, so it depends on the subclass.
		return getClass().getSimpleName() + "[" + getType() + "]";
	}
}
