/*
 * Checks the rounding of TimePattern.TimeUnit: a time is rounded down to the start of its period,
 * moved by whole periods when an offset is given, and EVER treats all time as one period. Every
 * expected value is built by the at helper in the system default zone, the same way as the input
 * times.
 */
package de.elvotec.liveserver.tagging.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

/**
 * The periods tag aggregation records are counted in.
 */
class TimePatternTest {

	private static long at(int year, int month, int day, int hour, int minute) {
		// Turns a local date and time into epoch milliseconds in the system default zone. Both
		// sides of each assertion are built this way.
		return LocalDateTime.of(year, month, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	void timeIsRoundedToTheStartOfItsPeriod() {
		// A time 10.123 seconds after 13:45. Minutes, seconds and milliseconds all drop out when
		// rounding to the hour, leaving 13:00.
		long time = at(2026, 3, 15, 13, 45) + 10_123;

		assertEquals(at(2026, 3, 15, 13, 0), TimePattern.TimeUnit.HOUR.getRoundedTimeStamp(time));
		assertEquals(at(2026, 3, 15, 0, 0), TimePattern.TimeUnit.DAY.getRoundedTimeStamp(time));
		assertEquals(at(2026, 1, 1, 0, 0), TimePattern.TimeUnit.YEAR.getRoundedTimeStamp(time));
	}

	@Test
	void periodsMoveTheStartByWholePeriods() {
		long time = at(2026, 3, 15, 13, 45);

		// An offset of -1 month from a mid-March time gives the first day of the previous month at
		// midnight.
		assertEquals(at(2026, 2, 1, 0, 0), TimePattern.TimeUnit.MONTH.getRoundedTimeStamp(time, -1));
		// An offset of +2 days gives midnight at the start of the day two days later.
		assertEquals(at(2026, 3, 17, 0, 0), TimePattern.TimeUnit.DAY.getRoundedTimeStamp(time, 2));
	}

	@Test
	void everIsOnePeriodOverAllTime() {
		long time = at(2026, 3, 15, 13, 45);

		// EVER rounds any time down to 0, and one period on from that is Long.MAX_VALUE.
		assertEquals(0L, TimePattern.TimeUnit.EVER.getRoundedTimeStamp(time));
		assertEquals(Long.MAX_VALUE, TimePattern.TimeUnit.EVER.getRoundedTimeStamp(time, 1));
		assertEquals(TimePattern.TimeUnit.EVER, TimePattern.TimeUnit.fromOrdinal(0));
		// An ordinal that no unit has gives null rather than an exception.
		assertEquals(null, TimePattern.TimeUnit.fromOrdinal(42));
	}
}
