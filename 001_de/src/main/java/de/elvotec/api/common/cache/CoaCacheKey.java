package de.elvotec.api.common.cache;

import java.io.Serializable;

/**
 * The key of a cache entry.
 */
public interface CoaCacheKey extends Serializable {

	int getType();

	/**
	 * A key carries two strings: its API form and an internal one.
	 */
	String getCoaKey();

	String getInternalKey();
}
