package de.elvotec.idea.bb.event.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The change of one content attribute: its old and new values by locale.
 */
public class ChangedContentAttributeData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	/**
	 * The getters return these maps themselves, so changes made through them change this object.
	 */
	private final Map<String, String> oldValues = new LinkedHashMap<String, String>();
	private final Map<String, String> newValues = new LinkedHashMap<String, String>();

	public ChangedContentAttributeData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Notes the old and new value of the attribute in a locale.
	 */
	public void addChangedValues(String locale, String oldValue, String newValue) {
		// A second call for the same locale replaces both values. Locales keep the order in which
		// they were first noted.
		oldValues.put(locale, oldValue);
		newValues.put(locale, newValue);
	}

	/**
	 * @return the old values by locale
	 */
	public Map<String, String> getOldValues() {
		return oldValues;
	}

	/**
	 * @return the new values by locale
	 */
	public Map<String, String> getNewValues() {
		return newValues;
	}

	/**
	 * @return whether no change has been noted
	 */
	public boolean isEmpty() {
		// Both maps are filled together, so with only this class's own methods they are empty or
		// non-empty at once.
		return oldValues.isEmpty() && newValues.isEmpty();
	}
}
