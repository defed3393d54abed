package de.elvotec.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers unique within the running program (positive, counting up).
 */
public final class UniqueIntService {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	private UniqueIntService() {
	}

	/**
	 * @return the next number
	 */
	public static int next() {
		int result = COUNTER.incrementAndGet();
		while (result <= 0) {
			COUNTER.compareAndSet(result, 0);
			result = COUNTER.incrementAndGet();
		}
		return result;
	}
}
