/*
 * Keeps the usual Properties storage but hands keys and entries out sorted by each key's
 * String.valueOf form. Every keys, keySet or entrySet call builds a fresh sorted copy of the
 * current entries.
 */
package de.elvotec.idea.bb.db.maintenance;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties whose keys are listed (and stored) in sorted order.
 */
public class SortedProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(sortedMap().keySet());
	}

	@Override
	public Set<Object> keySet() {
		// The result is an unmodifiable snapshot, so later puts do not show in it and removing
		// through it throws.
		return Collections.unmodifiableSet(new LinkedHashSet<Object>(sortedMap().keySet()));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(sortedMap().entrySet()));
	}

	private synchronized TreeMap<Object, Object> sortedMap() {
		// Comparing the string forms lets keys of any type be ordered together. Keys with equal
		// string forms collapse into one entry, and the one met last wins.
		TreeMap<Object, Object> result = new TreeMap<Object, Object>((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
		for (Map.Entry<Object, Object> entry : super.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
