package de.elvotec.db.access.controller.urlmapping;

/**
 * Constants of the URL mapping cache.
 */
public final class UrlMappingConstants {
	/** size of the URL mapping caches when no size is configured */
	public static final int INITIAL_CACHE_SIZE = 1000;

	/**
	 * Only holds constants and is not instantiated.
	 */
	private UrlMappingConstants() {
	}
}
