package de.elvotec.db.access.manager;

/**
 * Helpers of the managers.
 */
public final class ManagerUtils {
	/** stands for null in key members that must not be empty */
	public static final String NULL_STRING = "#null";

	private ManagerUtils() {
	}

	/**
	 * @return the string, or "#null" for null or an empty string (so it can be searched for)
	 */
	public static String getNonEmptyString(String value) {
		// Null and empty both map to the same marker, so a stored "#null" cannot be told apart
		// from them.
		return value == null || value.length() == 0 ? NULL_STRING : value;
	}
}
