package org.xx.armory.db;

/**
 * The type of a parameter.
 */
public enum ParameterType {
    /**
     * Text.
     */
    STRING,
    /**
     * A whole number.
     */
    INTEGER,
    /**
     * A decimal number.
     */
    DECIMAL,
    /**
     * A floating point number.
     */
    DOUBLE,
    /**
     * A boolean, bound as 1 or 0.
     */
    BOOLEAN,
    /**
     * A date and time.
     */
    DATETIME,
    /**
     * The start of the date's day.
     */
    START_DATE,
    /**
     * The start of the date's month.
     */
    START_MONTH,
    /**
     * The start of the date's year.
     */
    START_YEAR,
    /**
     * The end of the date's day.
     */
    END_DATE,
    /**
     * The end of the date's month.
     */
    END_MONTH,
    /**
     * The end of the date's year.
     */
    END_YEAR,
    /**
     * Bytes.
     */
    BINARY,
    /**
     * A result set returned by a procedure.
     */
    RESULT_SET
}
