package org.xx.armory.commons;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Converts values between types.
 */
public final class Converter {
    /**
     * Date patterns that {@link #parseDate(String)} accepts.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * Throws so that not even reflection can create an instance.
     */
    private Converter() {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts epoch milliseconds to a date.
     *
     * @param value
     *     epoch milliseconds.
     *
     * @return the date.
     */
    public static Date toDate(final Number value) {
        // A null value throws IllegalArgumentException, not NullPointerException.
        return new Date(Validators.notNull(value, "value").longValue());
    }

    /**
     * Parses a date of the form "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" in the default time zone.
     *
     * @param text
     *     the text.
     *
     * @return the date, or {@code null} if the text is blank or cannot be read as a date.
     */
    public static Date parseDate(final String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // Strict parsing rejects fields out of range, such as month 13, instead of rolling
            // them over. Patterns are tried in order, so text with a time matches the first
            // pattern and a bare date the second.
            return DateUtils.parseDateStrictly(text.trim(), DATE_PATTERNS);
        } catch (ParseException ex) {
            // Unreadable text gives null just like blank text, so callers cannot tell the two
            // apart.
            return null;
        }
    }

    /**
     * Formats bytes as hexadecimal text, two lower case digits a byte.
     *
     * @param bytes
     *     the bytes.
     *
     * @return the hexadecimal text, empty for {@code null}.
     */
    public static String formatHexString(final byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        final StringBuilder result = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // The mask drops the sign bits that the shift brings in, so byte -1 gives "ff".
            result.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return result.toString();
    }
}
