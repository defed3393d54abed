package de.elvotec.idea.bb.base;

/**
 * How the user data of a session are held.
 */
public enum SessionUserDataType {
	/** shared with other sessions of the user through the cache */
	CACHE,
	/** held by the session alone */
	FIX
}
