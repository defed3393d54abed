package de.elvotec.api.common.cache;

/**
 * The cache of search results.
 */
public interface CoaSearchCacheController extends CoaCacheController {

	/**
	 * Search entries are keyed by a single string, not by project, path and status like contents.
	 */
	CoaCacheKey createSearchEntryKey(String key);
}
