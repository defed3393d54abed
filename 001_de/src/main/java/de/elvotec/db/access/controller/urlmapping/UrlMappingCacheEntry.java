package de.elvotec.db.access.controller.urlmapping;

import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;

/**
 * A cached lookup of a URL mapping; a cached "no mapping" is kept as a null mapping.
 */
public class UrlMappingCacheEntry {
	/**
	 * Tells a cached null mapping, meaning the path has no mapping, apart from an entry that was
	 * never looked up.
	 */
	private boolean mappingCached;
	private UrlMapping mapping;

	public boolean isMappingCached() {
		return mappingCached;
	}

	public void setMappingCached(boolean mappingCached) {
		this.mappingCached = mappingCached;
	}

	public UrlMapping getMapping() {
		return mapping;
	}

	public void setMapping(UrlMapping mapping) {
		this.mapping = mapping;
	}
}
