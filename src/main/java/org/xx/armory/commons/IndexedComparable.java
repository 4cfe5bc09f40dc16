package org.xx.armory.commons;

/**
 * <p>IndexedComparable models a comparable object associates with sort index.</p>
 *
 * <p>This is an immutable class.</p>
 */
@Immutable
public final class IndexedComparable<T extends Comparable<T>> implements Comparable<IndexedComparable<T>> {

    /**
     * Null handling rule as "null as min value", means null value will be treated as "min value", so null value should
     * be listed at the top of ascending sort order;
     */
    public static final int NULLS_MIN = 0;

    /**
     * Null handling rule as "null as max value", means null value will be treated as "max value", so null value should
     * be listed at the end of ascending sort order;
     */
    public static final int NULLS_MAX = 1;

    private final int index;
    private final T object;
    private final int nullRule;

    private IndexedComparable(int index, T object, int nullRule) {
        this.index = Validators.validIndex(index, "index");

        this.object = object;

        // Only NULLS_MIN and NULLS_MAX are accepted.
        if (nullRule != NULLS_MIN && nullRule != NULLS_MAX) {
            throw new IllegalArgumentException("illegal nullRule \"" + nullRule + "\"");
        }
        this.nullRule = nullRule;
    }

    /**
     * Constructs an {@link IndexedComparable} object.
     *
     * <p><code>object</code> could be <code>null</code>.</p>
     *
     * <p>{@link #NULLS_MIN} rule is used for null handling in <code>object</code>.</p>
     *
     * @param index
     *         the comparable object's index.
     * @param object
     *         the comparable object.
     * @param <T>
     *         type of the comparable object.
     * @return the IndexedComparable.
     */
    public static <T extends Comparable<T>> IndexedComparable<T> of(int index, T object) {
        return new IndexedComparable<>(index, object, NULLS_MIN);
    }

    /**
     * Constructs an {@link IndexedComparable} object.
     *
     * <p><code>object</code> could be <code>null</code>.</p>
     *
     * <p>Initial <code>nullRule</code> is used for null handling in <code>object</code>.</p>
     *
     * @param index
     *         the comparable object's index.
     * @param object
     *         the comparable object.
     * @param nullRule
     *         null handling rule.
     * @param <T>
     *         type of the comparable object.
     * @return the IndexedComparable.
     */
    public static <T extends Comparable<T>> IndexedComparable<T> of(int index, T object, int nullRule) {
        return new IndexedComparable<>(index, object, nullRule);
    }

    /**
     * Returns the comparable object's index.
     *
     * @return the index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns the comparable object.
     *
     * @return the object.
     */
    public T getObject() {
        return object;
    }

    @Override
    public int compareTo(IndexedComparable<T> other) {
        Validators.notNull(other, "other");

        // Both sides must use the same null rule. Sorting a mix of rules throws on the first mixed
        // comparison.
        if (nullRule != other.nullRule) {
            throw new IllegalArgumentException("conflict null rule");
        }

        // Two null objects compare equal whatever their indexes.
        if (object == null && other.object == null) {
            return 0;
        }

        // Under NULLS_MIN a non-null object sorts after a null one; under NULLS_MAX it sorts
        // before.
        if (object != null && other.object == null) {
            return this.nullRule == NULLS_MIN ? 1 : -1;
        }

        if (object == null) {
            return this.nullRule == NULLS_MIN ? -1 : 1;
        }

        // The index takes no part in ordering; only the objects are compared.
        return object.compareTo(other.object);
    }

}
