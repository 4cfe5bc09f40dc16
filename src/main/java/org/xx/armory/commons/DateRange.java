package org.xx.armory.commons;

import java.util.Date;

/**
 * <p>DateRange models a range of {@link Date}.</p>
 *
 * <p>This is an immutable class.</p>
 */
@Immutable
public final class DateRange {

    private static final long MIN_VALUE = 0L;
    private static final long MAX_VALUE = 32503852800000L;

    private final long start;
    private final long end;

    /**
     * Constructs a {@link DateRange} object with two millisecond values represent the range.
     *
     * @param start
     *         start value.
     * @param end
     *         end value.
     */
    public DateRange(long start, long end) {
        // start equal to end is allowed, giving a range of a single instant.
        if (end < start) {
            throw new IllegalArgumentException(
                    "argument \"start\" should greater than or equal to \"end\", but "
                            + (new Date(start)) + " and " + (new Date(end)));
        }
        this.start = start;
        this.end = end;
    }

    /**
     * Constructs a {@link DateRange} object with two dates represent the range.
     *
     * <p>This constructor treats <code>null</code> <code>start</code> argument as <code>MIN</code> value, treats
     * <code>null</code> <code>end</code> argument as <code>MAX</code> value.</p>
     *
     * @param start
     *         start date, if <code>start</code> is <code>null</code>, it will be treated as <code>MIN</code> date
     *         value.
     * @param end
     *         end date, if <code>end</code> is <code>null</code>, it will be treated as <code>MAX</code> date value.
     */
    public DateRange(Date start, Date end) {
        final long startMillis = (start != null) ? start.getTime() : MIN_VALUE;
        // A null start maps to 0, the epoch. A null start with an end before 1970 therefore
        // throws.
        final long endMillis = (end != null) ? end.getTime() : MAX_VALUE;

        if (endMillis < startMillis) {
            throw new IllegalArgumentException(
                    "argument \"start\" should greater than or equal to \"end\", but "
                            + (new Date(startMillis)) + " and " + (new Date(endMillis)));
        }

        this.start = startMillis;
        this.end = endMillis;
    }

    /**
     * Gets start date value {@link Date} of the range:
     *
     * @return {@link Date}.
     */
    public final Date getStart() {
        // Date is mutable, so a new copy is returned on each call. Only the millisecond values are
        // stored, which keeps the range unchanged.
        return new Date(start);
    }

    /**
     * Gets end date value {@link Date} of the range:
     *
     * @return {@link Date}.
     */
    public final Date getEnd() {
        return new Date(end);
    }

    @Override
    public final int hashCode() {
        // The long result is narrowed to int. Equal ranges still hash alike because equals
        // compares the same two fields.
        return (int) (31 * start + end);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final DateRange dateRange = (DateRange) other;

        return (start == dateRange.start) && (end == dateRange.end);
    }

    @Override
    public final String toString() {
        return "(" + getStart() + "," + getEnd() + ")";
    }

}
