/*
 * Holds one named, typed statement parameter and converts every value, whether passed to the
 * constructor or to setValue, into the form its type requires through normalizeValue. That method
 * sends date types to truncateDate, which widens a date to the start or end of its year, month or
 * day. It sends string types to addWildChars, which adds LIKE-style percent signs according to the
 * match type. Numbers and booleans are coerced, and inputs a type cannot use become null. toString
 * renders the value for logging, but only for parameters that include the IN direction.
 */
package org.xx.armory.db.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;

/**
 * A simple implementation of {@link Parameter}.
 *
 */
final class SimpleParameter implements Parameter {
    /**
     * Pattern used by toString to print Date and Calendar values, including the zone offset.
     */
    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss Z";
    /**
     * Used by addWildChars to double every percent sign already in the text before wildcards are
     * added.
     */
    private static final Pattern PERCENT_SYMBOL = Pattern.compile("%");
    private final String name;
    private final ParameterType type;
    private final Set<ParameterDirection> directions;
    private final MatchType match;
    private Object value;

    /**
     * Creates an instance.
     *
     * @param name
     *            parameter name
     * @param type
     *            parameter type
     * @param directions
     *            parameter directions
     * @param match
     *            match type of string value
     * @param value
     *            parameter value
     */
    SimpleParameter(String name, ParameterType type, Set<ParameterDirection> directions, MatchType match,
            Object value) {
        Validators.notNull(type, "type");
        Validators.notNull(match, "match");
        this.name = Validators.notBlank(name, "name").trim();
        this.type = type;
        this.match = match;
        // The set is copied, so later changes to the caller's set do not affect this parameter;
        // EnumSet.copyOf rejects an empty set that is not itself an EnumSet.
        this.directions = EnumSet.copyOf(directions);
        // Must come after type and match are assigned, because normalizeValue reads both fields.
        this.value = normalizeValue(value);
    }

    /**
     * Turns null into "" and otherwise trims the value's string form, so the parsers below never
     * see null or padding.
     */
    private static String trimValue(Object v) {
        return v != null ? StringUtils.trimToEmpty(v.toString()) : "";
    }

    private static String addWildChars(String s, MatchType type) {
        if (s == null) {
            s = "";
        }
        // Existing percent signs are doubled first, e.g. "5%" becomes "5%%"; then "ab" gives "ab%"
        // for STARTS_WITH, "%ab" for ENDS_WITH and "%ab%" for CONTAINS.
        StringBuilder buf = new StringBuilder(PERCENT_SYMBOL.matcher(s).replaceAll("%%"));
        switch (type) {
            case STARTS_WITH:
                buf.append("%");
                break;
            case ENDS_WITH:
                buf.insert(0, "%");
                break;
            case CONTAINS:

                // Empty text with CONTAINS yields a single "%" rather than "%%".
                if (!(buf.length() == 0)) {
                    buf.insert(0, "%");
                }
                buf.append("%");
                break;
            // EXACT also ends up here, but normalizeValue calls this method only for the other
            // match types.
            default:
                throw new IllegalArgumentException("illegal match type: " + type);
        }
        return buf.toString();
    }

    /**
     * DATETIME values pass through unchanged; every other date type is widened to the first or
     * last instant of its period.
     */
    private static Date truncateDate(Date d, ParameterType type) {
        if (type == ParameterType.DATETIME) {
            return d;
        }
        // A missing bound becomes an open range: the start types get the minimum date and the end
        // types get the maximum date.
        if (d == null) {
            switch (type) {
                case START_YEAR:
                case START_MONTH:
                case START_DATE:
                    return DateTimeUtils.minValue();
                case END_YEAR:
                case END_MONTH:
                case END_DATE:
                    return DateTimeUtils.maxValue();
                default:
                    throw new IllegalArgumentException("illegal type: " + type);
            }
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        if (!c.getTimeZone().equals(TimeZone.getDefault())) {
            c = DateTimeUtils.toLocal(c);
        }
        // MONTH is zero-based, so for a February date daysOfMonth receives 1; END_MONTH then sets
        // that day count with 23:59:59.999.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        switch (type) {
            case START_YEAR:
                return DateTimeUtils.copy(c, -1, Calendar.JANUARY, 1, 0, 0, 0).getTime();
            case START_MONTH:
                return DateTimeUtils.copy(c, -1, -1, 1, 0, 0, 0).getTime();
            case START_DATE:
                return DateTimeUtils.copy(c, -1, -1, -1, 0, 0, 0).getTime();
            case END_YEAR:
                return DateTimeUtils.copy(c, -1, Calendar.DECEMBER, 31, 23, 59, 59, 999).getTime();
            case END_MONTH:
                return DateTimeUtils.copy(c, -1, -1, DateTimeUtils.daysOfMonth(year, month), 23, 59, 59, 999).getTime();
            case END_DATE:
                return DateTimeUtils.copy(c, -1, -1, -1, 23, 59, 59, 999).getTime();
            default:
                throw new IllegalArgumentException("illegal type: " + type);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return this.name;
    }

    /** {@inheritDoc} */
    @Override
    public ParameterType getParameterType() {
        return this.type;
    }

    /** {@inheritDoc} */
    @Override
    public Set<ParameterDirection> getDirections() {
        return Collections.unmodifiableSet(this.directions);
    }

    /** {@inheritDoc} */
    @Override
    public Object getValue() {
        return this.value;
    }

    /** {@inheritDoc} */
    @Override
    public void setValue(Object value) {
        this.value = normalizeValue(value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNull() {
        return this.value == null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEmpty() {
        // True only for a non-null value whose string form is empty; a null STRING input becomes
        // "", so it is empty but not null under EXACT.
        return this.value != null && String.valueOf(this.value).isEmpty();
    }

    private Object normalizeValue(Object value) {
        // Null stays null for every type except STRING, which treats null as "" so that wildcards
        // are still added.
        if (value == null) {
            if (this.type != ParameterType.STRING) {
                return null;
            }
            value = "";
        }
        switch (this.type) {
            case START_YEAR:
            case START_MONTH:
            case START_DATE:
            case END_YEAR:
            case END_MONTH:
            case END_DATE:
            case DATETIME:
                Date d;
                if (value instanceof Date) {
                    d = (Date) value;
                }
                else if (value instanceof Calendar) {
                    d = ((Calendar) value).getTime();
                }
                else if (value instanceof Number) {
                    d = Converter.toDate((Number) value);
                }
                else if (value instanceof String) {
                    d = Converter.parseDate(trimValue(value));
                }
                else {
                    d = null;
                }
                // Unsupported input objects and text that cannot be parsed become null instead of
                // a date.
                return d != null ? truncateDate(d, this.type) : null;

            case STRING:
                String s = value.toString();
                // EXACT keeps the text as given, without trimming or wildcards.
                return this.match == MatchType.EXACT ? s : addWildChars(s, this.match);

            case INTEGER:
                if (value instanceof Number) {
                    // Fractions are truncated, e.g. 3.9 becomes 3L; text that NumberUtils.toLong
                    // cannot parse gives 0L, not null.
                    return ((Number) value).longValue();
                }
                else {
                    return NumberUtils.toLong(trimValue(value));
                }

            case DECIMAL:
                if (value instanceof BigDecimal) {
                    return value;
                }
                if (value instanceof BigInteger) {
                    return new BigDecimal((BigInteger) value);
                }
                // Any other input is parsed from its trimmed text, and text that is not a number
                // gives null.
                s = trimValue(value);
                try {
                    return NumberUtils.isCreatable(s) ? new BigDecimal(s) : null;
                } catch (NumberFormatException ex) {
                    // Hex text or a type suffix such as "1L" passes the check but is no decimal.
                    return null;
                }

            case DOUBLE:
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
                else {
                    return NumberUtils.toDouble(value.toString());
                }

            case BOOLEAN:
                if (value instanceof Number) {
                    // Non-zero means true after truncation to long, so 2 becomes true but 0.5
                    // becomes false.
                    return ((Number) value).longValue() != 0L;
                }
                else if (value instanceof Boolean) {
                    return value;
                }
                else {
                    // Text such as "true" or "yes" maps to true, and anything unrecognised maps to
                    // false.
                    return BooleanUtils.toBoolean(trimValue(value));
                }

            case BINARY:
                if (value instanceof byte[]) {
                    return value;
                }
                else {
                    return null;
                }

            case RESULT_SET:
                return value instanceof ResultSet ? value : null;

            default:
                // Fails only when assertions are enabled; otherwise the value becomes null.
                assert (false) : "unknown type: " + this.type;
                return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        Object v = getValue();
        String sv;
        if (v == null) {
            sv = "<null>";
        }
        else if (v instanceof Date) {
            sv = DateFormatUtils.format((Date) v, ISO8601_FORMAT);
        }
        else if (v instanceof Calendar) {
            sv = DateFormatUtils.format((Calendar) v, ISO8601_FORMAT);
        }
        else if (v instanceof byte[]) {
            byte[] bv = (byte[]) getValue();
            if (bv.length > 0) {
                // Only the first four bytes are shown in hex, next to the full length, to keep log
                // lines short.
                sv = String.format("bytes[%d]{0x%s}", bv.length, Converter.formatHexString(ArrayUtils.subarray(bv, 0, 4)));
            }
            else {
                sv = "bytes[0]";
            }
        }
        else if (v instanceof CharSequence) {
            sv = "\"" + v.toString() + "\"";
        }
        else {
            sv = v.toString();
        }
        Set<ParameterDirection> dirs = getDirections();
        // The value is printed only for parameters that take input; the other directions show
        // name, type and directions only.
        if (dirs.contains(ParameterDirection.IN)) {
            return String.format("[%s] %s, %s, %s", getName(), getParameterType(), getDirections(), sv);
        }
        else {
            return String.format("[%s] %s, %s", getName(), getParameterType(), getDirections());
        }
    }
}
