package de.elvotec.idea.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public final class DateHelper {

	/** Format of {@link #getDateTime(long)}. */
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private DateHelper() {
	}

	/**
	 * @return the time as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getDateTime(long time) {
		// A new SimpleDateFormat on each call, because SimpleDateFormat is not thread-safe. The
		// time is formatted in the default time zone.
		return new SimpleDateFormat(DATETIME_FORMAT).format(new Date(time));
	}

	/**
	 * @param date the date, null for now
	 * @return the date in the pattern
	 */
	public static String getDateInFormat(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date == null ? new Date() : date);
	}

	/**
	 * @return the duration as "[Nd ]HH:mm:ss"
	 */
	public static String formatElapsedTime(long millis) {
		// Negative durations count as zero. For example, 90061000 ms is 90061 s, which gives "1d
		// 01:01:01".
		long seconds = Math.max(0, millis) / 1000;
		long days = seconds / 86400;
		long hours = (seconds % 86400) / 3600;
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		String time = String.format("%02d:%02d:%02d", hours, minutes, secs);
		return days > 0 ? days + "d " + time : time;
	}
}
