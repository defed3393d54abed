package de.elvotec.idea.bb.event.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates objects by name from a mapping of rows {name, class name, resource key}.
 */
public class ObjectMapFactory<T> {

	private final Map<String, String[]> mapping = new LinkedHashMap<String, String[]>();

	/**
	 * @param aMapping rows {name, class name, resource key}
	 */
	public ObjectMapFactory(String[][] aMapping) {
		for (String[] row : aMapping) {
			// A duplicate name replaces the earlier row but keeps the earlier position in
			// getAllObjectNames.
			mapping.put(row[0], row);
		}
	}

	/**
	 * @return the names of all objects, in the order of the mapping
	 */
	public List<String> getAllObjectNames() {
		return new ArrayList<String>(mapping.keySet());
	}

	/**
	 * @return a new instance of the class mapped to the name, null for an unknown name
	 * @throws IllegalStateException if the class cannot be instantiated
	 */
	@SuppressWarnings("unchecked")
	public T getObjectInstance(String name) {
		String[] row = mapping.get(name);
		if (row == null) {
			return null;
		}
		try {
			// Needs an accessible no-argument constructor; the unchecked cast means a wrong class
			// fails only where the caller uses the result.
			return (T) Class.forName(row[1]).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + row[1], e);
		}
	}

	/**
	 * @return the resource key of the label of the name, null for an unknown name
	 */
	public String getResourceKey(String name) {
		String[] row = mapping.get(name);
		// A row with only a name and a class name has no resource key.
		return row == null || row.length < 3 ? null : row[2];
	}
}
