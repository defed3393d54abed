/*
 * Lets threads share one DateFormat, which keeps mutable state while formatting and parsing. Each
 * format, parse and time-zone access locks on the wrapped format object, so only one call uses it
 * at a time.
 */
package de.elvotec.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date format that may be shared by threads (the wrapped format is used under a lock).
 */
public class SynchronizedSimpleDateFormat {

	private final java.text.DateFormat format;

	public SynchronizedSimpleDateFormat(java.text.DateFormat format) {
		this.format = format;
	}

	public SynchronizedSimpleDateFormat(String pattern) {
		this(new SimpleDateFormat(pattern));
	}

	public String format(Date date) {
		synchronized (format) {
			return format.format(date);
		}
	}

	/**
	 * Turns milliseconds since the epoch into a Date and delegates to format(Date), which takes
	 * the lock, so this method needs none of its own.
	 */
	public String format(long time) {
		return format(new Date(time));
	}

	public Date parse(String text) throws ParseException {
		synchronized (format) {
			return format.parse(text);
		}
	}

	public TimeZone getTimeZone() {
		synchronized (format) {
			return format.getTimeZone();
		}
	}

	public void setTimeZone(TimeZone zone) {
		synchronized (format) {
			format.setTimeZone(zone);
		}
	}

	public String toPattern() {
		synchronized (format) {
			// Only a SimpleDateFormat has a pattern, so any other format returns its toString
			// instead.
			return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : format.toString();
		}
	}
}
