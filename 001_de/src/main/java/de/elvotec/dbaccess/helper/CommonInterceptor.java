package de.elvotec.dbaccess.helper;

/**
 * One layer of the interceptor chain of a {@link DAO}. Every layer sees the calls of the layer
 * above it and hands them on to the next lower layer; layer 0 reads and writes the fields.
 */
public interface CommonInterceptor {

	/**
	 * Layer ids grow upwards: layer 0 touches the fields, and every higher layer hands its calls
	 * on to layers with smaller ids.
	 */
	int getLayerId();

	/**
	 * @return the DAO this interceptor belongs to
	 */
	DAO getRoot();

	/**
	 * @return the next lower interceptor whose layer id is below the given one, or null
	 */
	CommonInterceptor next(int layerId);

	/**
	 * Called before an element is added to the collection member <code>id</code>.
	 *
	 * @return false if the element must not be added
	 */
	boolean beforeAdd(int id, Object key, Object value);

	/**
	 * Called after an element was added to the collection member <code>id</code>.
	 */
	void afterAdd(int id, Object key, Object value);

	/**
	 * Called after an element was removed from the collection member <code>id</code>.
	 */
	void afterRemove(int id, Object key, Object value);
}
