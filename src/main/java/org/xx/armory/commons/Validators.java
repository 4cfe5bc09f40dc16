package org.xx.armory.commons;

/**
 * Argument checks. Each check returns its argument and throws {@link IllegalArgumentException} naming the argument.
 */
public final class Validators {
    private Validators() {
        throw new UnsupportedOperationException();
    }

    /**
     * Checks that an argument is not {@code null}.
     *
     * @param value
     *     the argument.
     * @param name
     *     the argument name.
     * @param <T>
     *     the argument type.
     *
     * @return the argument.
     *
     * @throws IllegalArgumentException
     *     the argument is {@code null}.
     */
    public static <T> T notNull(final T value, final String name) {
        if (value == null) {
            // The message quotes the argument name so the caller can tell which argument failed.
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be null");
        }
        return value;
    }

    /**
     * Checks that a string argument is not {@code null}, empty or whitespace.
     *
     * @param value
     *     the argument.
     * @param name
     *     the argument name.
     *
     * @return the argument.
     *
     * @throws IllegalArgumentException
     *     the argument is blank.
     */
    public static String notBlank(final String value, final String name) {
        // trim removes only characters up to U+0020, so other Unicode spaces count as content.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be blank");
        }
        return value;
    }

    /**
     * Checks that an array argument is neither {@code null} nor empty.
     *
     * @param value
     *     the argument.
     * @param name
     *     the argument name.
     * @param <T>
     *     the element type.
     *
     * @return the argument.
     *
     * @throws IllegalArgumentException
     *     the argument is {@code null} or empty.
     */
    public static <T> T[] notEmpty(final T[] value, final String name) {
        // Only the array itself is checked. Null elements still pass.
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be empty");
        }
        return value;
    }

    /**
     * Checks that an index argument is at least 0.
     *
     * @param value
     *     the argument.
     * @param name
     *     the argument name.
     *
     * @return the argument.
     *
     * @throws IllegalArgumentException
     *     the argument is negative.
     */
    public static int validIndex(final int value, final String name) {
        // Zero is accepted. Only negative values throw.
        return greaterThanOrEqual(value, name, 0);
    }

    /**
     * Checks that an argument is at least {@code min}.
     *
     * @param value
     *     the argument.
     * @param name
     *     the argument name.
     * @param min
     *     the least allowed value.
     *
     * @return the argument.
     *
     * @throws IllegalArgumentException
     *     the argument is less than {@code min}.
     */
    public static int greaterThanOrEqual(final int value, final String name, final int min) {
        if (value < min) {
            // With value -1 and min 0, the message ends "should be greater than or equal to 0, but
            // -1".
            throw new IllegalArgumentException("argument \"" + name + "\" should be greater than or equal to " + min + ", but " + value);
        }
        return value;
    }
}
