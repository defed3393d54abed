package de.elvotec.idea.timing;

import java.io.IOException;

/**
 * Statistics of one reading point: count and total time, overall and per time interval.
 */
public class ResponseTimeInfo {

	/**
	 * Lower bounds (ms) of the time intervals; the last interval has no upper bound.
	 */
	public static final long[] INTERVALL_LIMITS = { 0, 10, 50, 100, 500, 1000, 5000, 10000 };

	/**
	 * Count and total time of the measurements in one interval.
	 */
	public static class IntervallBean {
		private long totalTime;
		private long noOfMeasurements;

		public long getTotalTime() {
			return totalTime;
		}

		public long getNoOfMeasurements() {
			return noOfMeasurements;
		}
	}

	private final String readingPoint;
	private final String description;
	/**
	 * One bean per lower bound, each created in the constructor so add never meets null.
	 */
	private final IntervallBean[] totalTimes = new IntervallBean[INTERVALL_LIMITS.length];
	private long totalResponseTime;
	private long noOfMeasurements;

	public ResponseTimeInfo(String readingPoint, String description) {
		this.readingPoint = readingPoint;
		this.description = description;
		for (int i = 0; i < totalTimes.length; i++) {
			totalTimes[i] = new IntervallBean();
		}
	}

	/**
	 * Adds one measurement.
	 */
	public synchronized void add(long time) {
		totalResponseTime += time;
		noOfMeasurements++;
		// Searches down from the top interval for the first lower bound not above the time: 75 ms
		// lands at index 2 (50 ms), 20000 at index 7, and a negative time at index 0.
		int index = INTERVALL_LIMITS.length - 1;
		while (index > 0 && time < INTERVALL_LIMITS[index]) {
			index--;
		}
		// Bean fields are written only here, under this object's lock.
		totalTimes[index].totalTime += time;
		totalTimes[index].noOfMeasurements++;
	}

	public String getReadingPoint() {
		return readingPoint;
	}

	public String getDescription() {
		return description;
	}

	public synchronized long getTotalResponseTime() {
		return totalResponseTime;
	}

	public synchronized long getNoOfMeasurements() {
		return noOfMeasurements;
	}

	public synchronized double getAverageResponseTime() {
		// No measurements gives 0.0 rather than NaN.
		return noOfMeasurements == 0 ? 0.0 : (double) totalResponseTime / noOfMeasurements;
	}

	/**
	 * @return the statistics per interval of {@link #INTERVALL_LIMITS}
	 */
	public IntervallBean[] getTotalTimes() {
		return totalTimes;
	}

	/**
	 * Appends "point TAB totalTime/count" and "TAB time/count" per interval.
	 *
	 * @param newLine true to end with a line break
	 */
	public synchronized void appendString(Appendable out, boolean newLine) throws IOException {
		// E.g. "p\t120/3\t5/1\t115/2\t0/0…": the overall pair, then one pair per interval in limit
		// order.
		out.append(readingPoint).append('\t').append(Long.toString(totalResponseTime)).append('/').append(Long.toString(noOfMeasurements));
		for (IntervallBean bean : totalTimes) {
			out.append('\t').append(Long.toString(bean.totalTime)).append('/').append(Long.toString(bean.noOfMeasurements));
		}
		if (newLine) {
			out.append(System.lineSeparator());
		}
	}

	@Override
	public String toString() {
		return readingPoint + ": " + noOfMeasurements + " calls, " + totalResponseTime + "ms";
	}
}
