package de.elvotec.dbaccess.helper.track;

import de.elvotec.dbaccess.helper.CommonInterceptor;

/**
 * Hands the changes of a tracked collection to an interceptor.
 */
public class InterceptorTrackingCallback implements TrackingCallback {
	private final CommonInterceptor interceptor;

	public InterceptorTrackingCallback(CommonInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	public void afterAdd(int id, Object key, Object value) {
		interceptor.afterAdd(id, key, value);
	}

	public void afterRemove(int id, Object key, Object value) {
		interceptor.afterRemove(id, key, value);
	}
}
