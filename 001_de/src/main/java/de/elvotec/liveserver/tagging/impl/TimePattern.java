package de.elvotec.liveserver.tagging.impl;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A time period an aggregation rule counts in: the unit (day, week ...), whether the rule counts in
 * it, and how many periods are kept.
 */
public class TimePattern implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Units of time; stored by ordinal.
     */
    public enum TimeUnit {
        /** all the time, one period */
        EVER(-1),
        HOUR(Calendar.HOUR_OF_DAY),
        DAY(Calendar.DAY_OF_MONTH),
        WEEK(Calendar.WEEK_OF_YEAR),
        MONTH(Calendar.MONTH),
        YEAR(Calendar.YEAR);

        private final int calendarField;

        TimeUnit(int calendarField) {
            this.calendarField = calendarField;
        }

        /**
         * @return the unit of the ordinal, or null
         */
        public static TimeUnit fromOrdinal(long ordinal) {
            TimeUnit[] units = values();
            // Ordinals outside 0..5 (negative, or 6 and above) give null rather than an exception,
            // since there are six units.
            return ordinal >= 0 && ordinal < units.length ? units[(int) ordinal] : null;
        }

        /**
         * @return the start of the period that holds the time (0 for EVER)
         */
        public long getRoundedTimeStamp(long time) {
            return getRoundedTimeStamp(time, 0);
        }

        /**
         * @return the start of the period that lies the given number of periods after (negative:
         *         before) the period that holds the time; for EVER 0, or Long.MAX_VALUE for a later
         *         period
         */
        public long getRoundedTimeStamp(long time, int periods) {
            if (this == EVER) {
                // A single period covers all time. Its start is 0, and any later period starts at
                // Long.MAX_VALUE, which is never reached.
                return periods > 0 ? Long.MAX_VALUE : 0L;
            }
            // Uses the default time zone and locale, so period boundaries and the first day of the
            // week follow the server settings.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            // HOUR keeps its hour of day; every other unit is truncated to midnight first.
            if (this != HOUR) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
            }
            if (this == WEEK) {
                // Moving to the first day of the current week may land in the previous month or
                // year.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            } else if (this == MONTH) {
                calendar.set(Calendar.DAY_OF_MONTH, 1);
            } else if (this == YEAR) {
                calendar.set(Calendar.DAY_OF_YEAR, 1);
            }
            // Example: MONTH, a time on the 15th at 10:30 and periods -1 give the 1st of the
            // previous month at 00:00; periods 0 give the 1st of the same month.
            calendar.add(calendarField, periods);
            return calendar.getTimeInMillis();
        }
    }

    private final boolean active;
    private final TimeUnit timeUnit;
    private final int count;

    /**
     * @param count the number of periods kept
     */
    public TimePattern(boolean active, TimeUnit timeUnit, int count) {
        this.active = active;
        this.timeUnit = timeUnit;
        this.count = count;
    }

    public boolean isActive() {
        return active;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public int getCount() {
        return count;
    }
}
