package de.elvotec.versant.openaccess.core.jdbc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the table meta data of the store.
 */
public final class JdbcMetaDataBuilder {
	/**
	 * Shared by all threads and callers; the getter returns this map itself, so a change through
	 * it reaches every user.
	 */
	private static final Map<String, Object> staticMetaData = new ConcurrentHashMap<String, Object>();

	private JdbcMetaDataBuilder() {
	}

	public static Map<String, Object> getStaticMetaData() {
		return staticMetaData;
	}

	/**
	 * Drops the cached meta data (after the database settings changed).
	 */
	public static void cleanStaticMetaData() {
		staticMetaData.clear();
	}
}
