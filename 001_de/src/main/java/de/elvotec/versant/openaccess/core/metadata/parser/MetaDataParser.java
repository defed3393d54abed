/*
 * Holds one static ConcurrentHashMap shared by all callers; getStaticMetadata returns the live
 * map, not a copy, and clearStaticMetadata empties it.
 */
package de.elvotec.versant.openaccess.core.metadata.parser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the parsed persistence meta data of classes.
 */
public final class MetaDataParser {
	private static final Map<String, Object> staticMetadata = new ConcurrentHashMap<String, Object>();

	private MetaDataParser() {
	}

	public static Map<String, Object> getStaticMetadata() {
		return staticMetadata;
	}

	public static void clearStaticMetadata() {
		staticMetadata.clear();
	}
}
