/*
 * Registers clean-up actions with one shared Cleaner, which runs each action once its object is
 * only phantom reachable.
 */
package com.weldero.deliveryserver.monitoring.api;

import java.io.File;
import java.lang.ref.Cleaner;

/**
 * Cleans up with a {@link Cleaner}.
 */
public class WeakReferenceHelperImpl implements WeakReferenceHelper {

	private static final Cleaner CLEANER = Cleaner.create();

	@Override
	public void addWeakFile(File file) {
		if (file != null) {
			// Only the path is captured, because a lambda holding the file itself would keep it
			// reachable.
			final String path = file.getPath();
			CLEANER.register(file, () -> new File(path).delete());
		}
	}

	@Override
	public void addWeakClosable(Object object, Runnable action) {
		if (object != null && action != null) {
			CLEANER.register(object, action);
		}
	}
}
