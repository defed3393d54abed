package de.elvotec.dbaccess.helper.track;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;

/**
 * Hands the changes of a tracked collection to an interceptor. An element that is a persistent
 * object is handed on as its interceptor of the same layer, as the interceptors expect it.
 */
public class InterceptorTrackingCallback implements TrackingCallback {
	private final CommonInterceptor interceptor;

	public InterceptorTrackingCallback(CommonInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	private Object toLayer(Object value) {
		// A value without a root is handed on unchanged. Otherwise the root's interceptor for this
		// callback's layer replaces it.
		DAO dao = DAOBase.getRoot(value);
		return dao == null ? value : DAOBase.getInterceptor(dao, interceptor.getLayerId());
	}

	public boolean beforeAdd(int id, Object key, Object value) {
		// The interceptor's answer decides whether the tracked collection performs the add.
		return interceptor.beforeAdd(id, key, toLayer(value));
	}

	public void afterAdd(int id, Object key, Object value) {
		interceptor.afterAdd(id, key, toLayer(value));
	}

	public void afterRemove(int id, Object key, Object value) {
		interceptor.afterRemove(id, key, toLayer(value));
	}
}
