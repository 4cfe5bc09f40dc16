package org.xx.armory.db;

/**
 * How a string parameter matches with {@code LIKE}.
 */
public enum MatchType {
    /**
     * The value as it is.
     */
    EXACT,
    /**
     * Values starting with the value.
     */
    STARTS_WITH,
    /**
     * Values ending with the value.
     */
    ENDS_WITH,
    /**
     * Values containing the value.
     */
    CONTAINS
}
