package de.elvotec.api.common.cache;

/**
 * A dependency of a cache entry: the entry is invalidated when the object it depends on changes.
 */
public interface CoaCacheEntryDependency {

	/**
	 * The type is a plain int; no constants for it are declared here.
	 */
	int getType();

	String getContentName();

	String getKey();

	String getProject();
}
