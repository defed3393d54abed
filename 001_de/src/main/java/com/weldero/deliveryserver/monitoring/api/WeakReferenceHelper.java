package com.weldero.deliveryserver.monitoring.api;

import java.io.File;

/**
 * Cleans up after objects that are no longer referenced (helper of DSHelperProvider).
 */
public interface WeakReferenceHelper {

	/**
	 * Deletes the file once the file object is no longer referenced.
	 */
	void addWeakFile(File file);

	/**
	 * Runs the action once the object is no longer referenced (the action must not refer to the
	 * object).
	 */
	void addWeakClosable(Object object, Runnable action);
}
