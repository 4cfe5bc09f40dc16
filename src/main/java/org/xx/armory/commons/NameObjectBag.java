package org.xx.armory.commons;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * A non-thread safe dictionary that stores objects accessed by names. Null values are not stored.
 */
public class NameObjectBag implements Iterable<NameObject> {
    /**
     * Date format, {@value #DATE_FORMAT}.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    /**
     * The mapping of names and objects.
     */
    private final Map<String, Object> data;

    /**
     * Construct empty.
     */
    public NameObjectBag() {
        // A HashMap gives no iteration order, so iterator and forEach return items unordered.
        this.data = new HashMap<>();
    }

    /**
     * Construct with an existing NameObjectBag.
     *
     * @param other
     *     the other NameObjectBag, or null for an empty bag.
     */
    public NameObjectBag(final NameObjectBag other) {
        if (other != null) {
            // Shallow copy: the stored objects themselves are shared with the other bag.
            this.data = new HashMap<>(other.data);
        } else {
            this.data = new HashMap<>();
        }
    }

    /**
     * Gets the dictionary size.
     *
     * @return the size.
     */
    public final int size() {
        return this.data.size();
    }

    /**
     * Judge the dictionary is empty or not.
     *
     * @return the empty status.
     */
    public final boolean isEmpty() {
        return this.data.isEmpty();
    }

    /**
     * Check if the item is existing or not.
     *
     * @param name
     *     item name, not null.
     *
     * @return existence.
     *
     * @throws IllegalArgumentException
     *     argument is null.
     */
    public final boolean containsName(final String name) {
        // All name lookups trim the name first, matching how names are stored.
        final String n = Validators.notBlank(name, "name").trim();
        return this.data.containsKey(n);
    }

    /**
     * Adds an object with specified name, replacing any existing object with the same name.
     *
     * @param item
     *     a nameObject which includes both name and object.
     *
     * @throws IllegalArgumentException
     *     argument is null.
     */
    public final void add(final NameObject item) {
        Validators.notNull(item, "item");
        // NameObject has already trimmed and validated the name and rejected a null object, so the
        // no-null rule holds.
        this.data.put(item.getName(), item.getObject());
    }

    /**
     * Add all name and objects.
     *
     * @param bag
     *     an other NameObjectBag.
     */
    public final void addAll(final NameObjectBag bag) {
        Validators.notNull(bag, "bag");
        bag.forEach(this::add);
    }

    /**
     * Add all name and objects.
     *
     * @param m
     *     a dict.
     */
    public final void addAll(final Map<String, Object> m) {
        Validators.notNull(m, "m");
        // Goes through putObject so that null values in the map remove entries rather than being
        // stored.
        m.forEach(this::putObject);
    }

    /**
     * Remove all items.
     */
    public final void clear() {
        this.data.clear();
    }

    /**
     * Remove the item named by the specified name.
     *
     * @param name
     *     name of item.
     *
     * @return the removed object.
     */
    public final Object remove(final String name) {
        final String n = Validators.notBlank(name, "name").trim();
        return this.data.remove(n);
    }

    /**
     * Gets the object specified by name.
     *
     * @param name
     *     the name of item, cannot be null.
     *
     * @return the object, or null if unexisted.
     *
     * @throws IllegalArgumentException
     *     the key is null.
     */
    public final Object getObject(final String name) {
        final String n = Validators.notBlank(name, "name").trim();
        return this.data.get(n);
    }

    /**
     * Put an object; a null value removes the item.
     *
     * @throws IllegalArgumentException
     *     the key is blank.
     */
    public final Object putObject(final String name, final Object value) {
        final String n = Validators.notBlank(name, "name").trim();
        if (value != null) {
            return this.data.put(n, value);
        } else {
            // Storing null removes the entry, which keeps the rule that null values are never
            // stored.
            return this.data.remove(n);
        }
    }

    /**
     * Gets the string value.
     *
     * @param name
     *     path name.
     *
     * @return string value, empty string if not existing.
     */
    public final String getString(final String name) {
        return this.getString(name, StringUtils.EMPTY);
    }

    public void putString(final String name, final String value) {
        // A blank or whitespace-only string removes the item instead of storing an empty value.
        final String s = StringUtils.trimToNull(value);
        this.putObject(name, s);
    }

    /**
     * Gets the string value.
     *
     * @param name
     *     path name.
     * @param defaultValue
     *     if not exists or null value, then specified default value to be returned.
     *
     * @return string value, default value if not existing.
     */
    public final String getString(final String name, final String defaultValue) {
        final Object result = this.getObject(name);
        // Any non-null object is returned via toString, so the value need not be a string.
        return result != null ? result.toString() : defaultValue;
    }

    /**
     * Gets the byte value.
     *
     * @param name
     *     path name.
     * @param defaultValue
     *     default value.
     *
     * @return byte value, default value if not existing.
     */
    public final byte getByte(final String name, final byte defaultValue) {
        final Object value = this.getObject(name);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof Number) {
            // Narrowing truncates, for example 300 becomes 44.
            return ((Number)value).byteValue();
        }
        if (value instanceof CharSequence) {
            // An unparseable string yields 0, not defaultValue.
            return NumberUtils.toByte(value.toString());
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets the short value.
     *
     * @param name
     *     path name.
     * @param defaultValue
     *     default value.
     *
     * @return short value, default value if not existing.
     */
    public final short getShort(final String name, final short defaultValue) {
        final Object value = this.getObject(name);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof Number) {
            // Narrowing truncates, for example 70000 becomes 4464.
            return ((Number)value).shortValue();
        }
        if (value instanceof CharSequence) {
            // An unparseable string yields 0, not defaultValue.
            return NumberUtils.toShort(value.toString());
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets the integer value.
     *
     * @param name
     *     path name.
     * @param defaultValue
     *     default value.
     *
     * @return integer value, default value if not existing.
     */
    public final int getInteger(final String name, final int defaultValue) {
        final Object value = this.getObject(name);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof Number) {
            return ((Number)value).intValue();
        }
        if (value instanceof CharSequence) {
            // An unparseable string, including "1.5", yields 0 rather than defaultValue.
            return NumberUtils.toInt(value.toString());
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets the long value.
     *
     * @param name
     *     path name.
     * @param defaultValue
     *     default value.
     *
     * @return long value, default value if not existing.
     */
    public final long getLong(final String name, final long defaultValue) {
        final Object value = this.getObject(name);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        if (value instanceof CharSequence) {
            // An unparseable string yields 0, not defaultValue.
            return NumberUtils.toLong(value.toString());
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets the double value.
     *
     * @param name
     *     path name.
     * @param defaultValue
     *     default value.
     *
     * @return double value, default value if not existing.
     */
    public final double getDouble(final String name, final double defaultValue) {
        final Object value = this.getObject(name);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        if (value instanceof CharSequence) {
            // An unparseable string yields 0.0, not defaultValue.
            return NumberUtils.toDouble(value.toString());
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets the boolean value.
     *
     * @param name
     *     path name.
     * @param defaultValue
     *     default value.
     *
     * @return boolean value, default value if not existing.
     */
    public final boolean getBoolean(final String name, final boolean defaultValue) {
        final Object value = this.getObject(name);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof Boolean) {
            return (Boolean)value;
        } else if (value instanceof CharSequence) {
            final String s = value.toString();
            // The match is case sensitive and ignores whitespace, so "TRUE" or " yes" give false
            // rather than defaultValue.
            return "yes".equals(s) || "true".equals(s) || "on".equals(s) || "1".equals(s) || "y".equals(s) || "t".equals(s);
        } else if (value instanceof Number) {
            // A whole number other than 0 gives true; 0.5 gives false.
            return ((Number)value).longValue() != 0;
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets the decimal value.
     *
     * @param name
     *     path name.
     * @param defaultValue
     *     default value.
     *
     * @return BigDecimal value, default value if not existing.
     */
    public final BigDecimal getDecimal(final String name, final BigDecimal defaultValue) {
        final Object value = this.getObject(name);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        } else if (value instanceof CharSequence) {
            try {
                return new BigDecimal(value.toString());
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        } else if (value instanceof Number) {
            // Built from the number's text, so a Long keeps every digit and 0.1 stays 0.1.
            return new BigDecimal(value.toString());
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets the date value.
     *
     * @param name
     *     path name.
     * @param defaultValue
     *     default value.
     *
     * @return Date value, default value if not existing.
     */
    public final Date getDate(final String name, final Date defaultValue) {
        final Object value = this.getObject(name);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof Date) {
            return (Date)value;
        } else if (value instanceof CharSequence) {
            try {
                // Expects a form like "2000-01-31 13:45:00 +0800"; a new formatter is made each
                // call because SimpleDateFormat is not thread safe.
                return new SimpleDateFormat(DATE_FORMAT).parse(value.toString());
            } catch (ParseException e) {
                return defaultValue;
            }
        } else if (value instanceof Number) {
            // A number is taken as epoch milliseconds.
            return new Date(((Number)value).longValue());
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets the decoded binary from Base64.
     *
     * @param name
     *     path name.
     * @param defaultValue
     *     default value.
     *
     * @return byte array, default value if not existing.
     */
    public final byte[] getBytes(final String name, final byte[] defaultValue) {
        final Object value = this.getObject(name);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof CharSequence) {
            try {
                // Uses the basic Base64 alphabet; URL-safe or MIME input falls back to
                // defaultValue.
                return Base64.getDecoder().decode(value.toString());
            } catch (final IllegalArgumentException ignored) {
                // the string to be decoded is an invalid Base64 character sequence
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Gets the enumeration constant.
     *
     * @param clazz
     *     enumeration class.
     * @param name
     *     path name.
     * @param defaultValue
     *     default value.
     *
     * @return enumeration value, default value if not existing.
     */
    public final <T extends Enum<T>> T getEnum(final Class<T> clazz, final String name, final T defaultValue) {
        Validators.notNull(clazz, "clazz");

        final Object value = this.getObject(name);
        if (value == null) {
            return defaultValue;
        }

        if (clazz.isAssignableFrom(value.getClass())) {
            return clazz.cast(value);
        }
        if (value instanceof CharSequence) {
            final String s = value.toString();
            for (T c : clazz.getEnumConstants()) {
                // The match is exact and case sensitive against the constant name.
                if (c.name().equals(s)) {
                    return c;
                }
            }
            return defaultValue;
        } else {
            return defaultValue;
        }
    }

    public void putInteger(final String name, final int value) {
        this.putObject(name, value);
    }

    public void putLong(final String name, final long value) {
        this.putObject(name, value);
    }

    public void putDouble(final String name, final double value) {
        this.putObject(name, value);
    }

    public void putBoolean(final String name, final boolean value) {
        this.putObject(name, value);
    }

    public void putEnum(final String name, final Enum<?> value) {
        this.putObject(name, value);
    }

    public void putDate(final String name, final Date value) {
        this.putObject(name, value);
    }

    public void putDecimal(final String name, final BigDecimal d) {
        this.putObject(name, d);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<NameObject> iterator() {
        final Iterator<Map.Entry<String, Object>> entryIterator = this.data.entrySet().iterator();
        return new Iterator<NameObject>() {
            @Override
            public boolean hasNext() {
                return entryIterator.hasNext();
            }

            @Override
            public NameObject next() {
                final Map.Entry<String, Object> entry = entryIterator.next();
                // Each call builds a new NameObject; remove is unsupported, and changing the bag
                // while iterating fails fast.
                return new NameObject(entry.getKey(), entry.getValue());
            }
        };
    }
}
