package org.xx.armory.db;

/**
 * Maps rows to results.
 *
 * @param <T> the result type.
 */
@FunctionalInterface
public interface Mapper<T> {
    /**
     * Maps the current row.
     *
     * @param row the row.
     * @return the result.
     */
    T execute(DbRow row);

    /**
     * Tells whether the current row starts a new result; by default each row is one result.
     *
     * @param row the row.
     * @return {@code true} if the row starts a new result.
     */
    default boolean canGetNewResult(DbRow row) {
        // By default every row with data starts a new result. An override can return false to fold
        // several rows into one result.
        return row.hasData();
    }
}
