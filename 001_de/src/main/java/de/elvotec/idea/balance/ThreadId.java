package de.elvotec.idea.balance;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Identifies a request (the work of a registered thread); numbers count up from the start.
 */
public final class ThreadId implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final AtomicInteger COUNTER = new AtomicInteger();

	/** Id of requests that belong to no registered thread. */
	public static final ThreadId DUMMY = new ThreadId(0);

	private final int requestId;

	private ThreadId(int requestId) {
		this.requestId = requestId;
	}

	/**
	 * @return a new id with the next number
	 */
	public static ThreadId next() {
		int id = COUNTER.incrementAndGet();
		// On overflow past Integer.MAX_VALUE the counter restarts, so that 0 stays reserved for
		// DUMMY. If no other thread takes an id in between, the next id after the wrap is 2.
		if (id <= 0) {
			COUNTER.compareAndSet(id, 1);
			id = COUNTER.incrementAndGet();
		}
		return new ThreadId(id);
	}

	public int getRequestId() {
		return requestId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ThreadId && ((ThreadId) obj).requestId == requestId;
	}

	@Override
	public int hashCode() {
		return requestId;
	}

	@Override
	public String toString() {
		return Integer.toString(requestId);
	}
}
