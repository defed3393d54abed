/*
 * Stores texts as language, then key, then value: the TreeMap keeps languages sorted while each
 * language's LinkedHashMap keeps keys in the order added.
 */
package de.elvotec.common.util.i18n.webcomponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Texts by language and key, in the order added.
 */
abstract class AbstractWCResourceBundle implements WCResourceBundle {

	private String id;
	private final Map<String, Map<String, String>> entries = new TreeMap<>();

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void addLanguageEntry(String language, String key, String value) {
		// A null value is stored as an empty string; adding an existing key again replaces its
		// text but keeps its first position.
		entries.computeIfAbsent(language, l -> new LinkedHashMap<>()).put(key, value == null ? "" : value);
	}

	@Override
	public Set<String> getLanguages() {
		return entries.keySet();
	}

	@Override
	public Map<String, String> getEntries(String language) {
		Map<String, String> result = entries.get(language);
		// An unknown language yields a new empty map that is not stored, so puts into it are lost;
		// a known language yields the live inner map.
		return result == null ? new LinkedHashMap<>() : result;
	}
}
