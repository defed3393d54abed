package de.elvotec.dbaccess.helper.track;

/**
 * Receives the changes of a tracked collection.
 */
public interface TrackingCallback {

	void afterAdd(int id, Object key, Object value);

	void afterRemove(int id, Object key, Object value);
}
