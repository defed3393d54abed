/*
 * Keeps a thread-safe set of locales per project name; add and addAll collect locales, get hands
 * out a snapshot and clear drops a project's set.
 */
package de.elvotec.liveserver.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the locales that were asked for per project.
 */
public class ProjectLocalesRemainder {

	private final Map<String, Set<Locale>> locales = new ConcurrentHashMap<>();

	public void add(String project, Locale locale) {
		if (project != null && locale != null) {
			// computeIfAbsent creates the concurrent key set once per project, so parallel adds
			// for a new project land in the same set; a null project or locale is ignored.
			locales.computeIfAbsent(project, p -> ConcurrentHashMap.newKeySet()).add(locale);
		}
	}

	public void addAll(String project, Collection<Locale> projectLocales) {
		if (project != null && projectLocales != null) {
			for (Locale locale : projectLocales) {
				add(project, locale);
			}
		}
	}

	/**
	 * @return the locales remembered for the project
	 */
	public Set<Locale> get(String project) {
		Set<Locale> result = project == null ? null : locales.get(project);
		// A copy, so callers neither see later adds nor change the stored set; an unknown or null
		// project gives an empty set.
		return result == null ? Collections.<Locale>emptySet() : new HashSet<>(result);
	}

	public void clear(String project) {
		if (project != null) {
			locales.remove(project);
		}
	}
}
