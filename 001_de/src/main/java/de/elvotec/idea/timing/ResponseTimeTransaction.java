package de.elvotec.idea.timing;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One running time measurement; closing it ends it (see {@link ResponseTimer}).
 */
public class ResponseTimeTransaction implements AutoCloseable {

	/**
	 * Taken at construction, i.e. when beginTransaction is called.
	 */
	private final long start = System.currentTimeMillis();
	private final AtomicBoolean finished = new AtomicBoolean();
	private volatile long end;
	private volatile Object[] readingPoint;

	ResponseTimeTransaction(Object[] readingPoint) {
		// Null becomes an empty point, whose name is "".
		this.readingPoint = readingPoint == null ? new Object[0] : readingPoint;
	}

	/**
	 * Replaces the reading point (point name followed by details).
	 */
	public void setReadingPoint(Object... readingPoint) {
		this.readingPoint = readingPoint == null ? new Object[0] : readingPoint;
	}

	/**
	 * @return the name of the point: the first element of the reading point
	 */
	public String getPointName() {
		return readingPoint.length == 0 ? "" : String.valueOf(readingPoint[0]);
	}

	/**
	 * @return the details: the elements after the first, separated by blanks
	 */
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < readingPoint.length; i++) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// Null detail elements show as "null".
			sb.append(readingPoint[i]);
		}
		return sb.toString();
	}

	String getReadingPointText() {
		String description = getDescription();
		return description.isEmpty() ? getPointName() : getPointName() + " " + description;
	}

	/**
	 * @return the time in ms from the start to the end (or to now while running)
	 */
	public long getDuration() {
		return (finished.get() ? end : System.currentTimeMillis()) - start;
	}

	public long getStart() {
		return start;
	}

	boolean finish() {
		// Only the first call sets the end and returns true; ResponseTimer relies on this to
		// record a transaction once.
		if (finished.compareAndSet(false, true)) {
			end = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	@Override
	public void close() {
		// Safe to combine with an explicit endTransaction: the second end is ignored.
		ResponseTimer.endTransaction(this);
	}
}
