package org.xx.armory.commons;

import java.time.YearMonth;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time utilities.
 */
public final class DateTimeUtils {
    /**
     * The least date, as {@link DateRange} takes it.
     */
    private static final long MIN_VALUE = 0L;

    /**
     * The greatest date, as {@link DateRange} takes it.
     */
    private static final long MAX_VALUE = 32503852800000L;

    private DateTimeUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the least date.
     *
     * @return the least date.
     */
    public static Date minValue() {
        // A new Date on each call, since Date is mutable and a caller may change it.
        return new Date(MIN_VALUE);
    }

    /**
     * Gets the greatest date.
     *
     * @return the greatest date.
     */
    public static Date maxValue() {
        // A new Date on each call, for the same reason as minValue.
        return new Date(MAX_VALUE);
    }

    /**
     * Converts a calendar to the default time zone.
     *
     * @param c
     *     the calendar.
     *
     * @return a new calendar in the default time zone, at the same instant.
     */
    public static Calendar toLocal(final Calendar c) {
        Validators.notNull(c, "c");
        // getInstance uses the default time zone and locale. Copying the milliseconds keeps the
        // same instant.
        final Calendar result = Calendar.getInstance();
        result.setTimeInMillis(c.getTimeInMillis());
        return result;
    }

    /**
     * Copies a calendar with some fields set and the milliseconds set to 0.
     *
     * @param c
     *     the calendar.
     * @param year
     *     the year, or -1 to keep it.
     * @param month
     *     the month from 0, as {@link Calendar#MONTH}, or -1 to keep it.
     * @param day
     *     the day of month, or -1 to keep it.
     * @param hour
     *     the hour of day, or -1 to keep it.
     * @param minute
     *     the minute, or -1 to keep it.
     * @param second
     *     the second, or -1 to keep it.
     *
     * @return the copy.
     */
    public static Calendar copy(final Calendar c, final int year, final int month, final int day, final int hour,
            final int minute, final int second) {
        // Milliseconds are forced to 0, so two copies set to the same second compare equal.
        return copy(c, year, month, day, hour, minute, second, 0);
    }

    /**
     * Copies a calendar with some fields set.
     *
     * @param c
     *     the calendar.
     * @param year
     *     the year, or -1 to keep it.
     * @param month
     *     the month from 0, as {@link Calendar#MONTH}, or -1 to keep it.
     * @param day
     *     the day of month, or -1 to keep it.
     * @param hour
     *     the hour of day, or -1 to keep it.
     * @param minute
     *     the minute, or -1 to keep it.
     * @param second
     *     the second, or -1 to keep it.
     * @param millisecond
     *     the millisecond, or -1 to keep it.
     *
     * @return the copy.
     */
    public static Calendar copy(final Calendar c, final int year, final int month, final int day, final int hour,
            final int minute, final int second, final int millisecond) {
        // Cloned, so the calendar passed in is left unchanged.
        final Calendar result = (Calendar) Validators.notNull(c, "c").clone();
        // Fields and values pair by position, so both arrays must keep the same order.
        final int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
        final int[] values = {year, month, day, hour, minute, second, millisecond};
        for (int i = 0; i < fields.length; i++) {
            // -1 means keep, so this method cannot set any field to -1. A lenient calendar rolls
            // over values out of range, such as day 31 of a 30-day month.
            if (values[i] != -1) {
                result.set(fields[i], values[i]);
            }
        }
        return result;
    }

    /**
     * Gets the number of days of a month.
     *
     * @param year
     *     the year.
     * @param month
     *     the month from 0, as {@link Calendar#MONTH}.
     *
     * @return the number of days.
     */
    public static int daysOfMonth(final int year, final int month) {
        // Calendar months start at 0 and YearMonth months at 1. In a leap year, month 1 gives 29.
        // A month outside 0 to 11 throws DateTimeException.
        return YearMonth.of(year, month + 1).lengthOfMonth();
    }
}
