package de.elvotec.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers unique within the running program (positive, counting up).
 */
public final class UniqueIntService {

	private static final AtomicInteger COUNTER = new AtomicInteger();

	private static final Counter COUNTER_ACCESS = new Counter();

	/**
	 * Access to the numbers through an object.
	 */
	public static final class Counter {
		private Counter() {
		}

		/**
		 * @return the next number (as {@link UniqueIntService#next()})
		 */
		public int next() {
			return UniqueIntService.next();
		}
	}

	private UniqueIntService() {
	}

	public static Counter getInstance() {
		return COUNTER_ACCESS;
	}

	/**
	 * @return the next number
	 */
	public static int next() {
		int result = COUNTER.incrementAndGet();
		// Past Integer.MAX_VALUE the counter turns negative; one thread sets it back to 0, so
		// numbering goes on at 1.
		while (result <= 0) {
			COUNTER.compareAndSet(result, 0);
			result = COUNTER.incrementAndGet();
		}
		return result;
	}
}
