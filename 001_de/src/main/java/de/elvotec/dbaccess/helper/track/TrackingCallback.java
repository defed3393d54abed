package de.elvotec.dbaccess.helper.track;

/**
 * Receives the changes of a tracked collection.
 */
public interface TrackingCallback {

	/**
	 * @return false if the element must not be added
	 */
	boolean beforeAdd(int id, Object key, Object value);

	/**
	 * The key is the index for lists and the element itself for sets.
	 */
	void afterAdd(int id, Object key, Object value);

	void afterRemove(int id, Object key, Object value);
}
