/*
 * Holds three shared date and time formats for scheduling values, each wrapping one
 * SimpleDateFormat pattern.
 */
package de.elvotec.idea.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.SynchronizedSimpleDateFormat;

import java.text.SimpleDateFormat;

/**
 * SchedulerConstants provides constants for scheduling tasks
 *
 */
@RevisionInfo(revision = "$Revision: 62716 $",
		name = "$Name: 16.0.0.687_201612052302 $")

public class SchedulerConstants {

	/**
	 * Private constructor for avoiding the instantiation of the class
	 */
	private SchedulerConstants() {

	}

	/**
	 * Day, month and four-digit year, then the hour on a 24-hour clock and the minute, with no
	 * seconds.
	 */
	public static final SynchronizedSimpleDateFormat dateTimeFormat = new SynchronizedSimpleDateFormat(
			new SimpleDateFormat("dd-MM-yyyy HH:mm")
	);
	/**
	 * Date only; this pattern has no time fields.
	 */
	public static final SynchronizedSimpleDateFormat dateFormat = new SynchronizedSimpleDateFormat(
			new SimpleDateFormat("dd-MM-yyyy")
	);
	/**
	 * Time only, as 24-hour hour and minute.
	 */
	public static final SynchronizedSimpleDateFormat timeFormat = new SynchronizedSimpleDateFormat(
			new SimpleDateFormat("HH:mm")
	);
}
