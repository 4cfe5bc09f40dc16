package org.xx.armory.db;

/**
 * The direction of a parameter.
 */
public enum ParameterDirection {
    /**
     * Passed to the database.
     */
    IN,
    /**
     * Returned from the database.
     */
    OUT
}
