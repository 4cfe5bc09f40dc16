package org.xx.armory.db;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The current row of a query result. Columns are indexed from 0.
 */
public interface DbRow {
    /**
     * Gets a column as a string.
     *
     * @param index the column index.
     * @return the value, or {@code null}.
     */
    String getString(int index);

    /**
     * Gets a column as an integer.
     *
     * @param index the column index.
     * @return the value, or {@code null}.
     */
    Integer getInteger(int index);

    /**
     * Gets a column as a long.
     *
     * @param index the column index.
     * @return the value, or {@code null}.
     */
    Long getLong(int index);

    /**
     * Gets a column as a decimal.
     *
     * @param index the column index.
     * @return the value, or {@code null}.
     */
    BigDecimal getDecimal(int index);

    /**
     * Gets a column as a double.
     *
     * @param index the column index.
     * @return the value, or {@code null}.
     */
    Double getDouble(int index);

    /**
     * Gets a column as a date.
     *
     * @param index the column index.
     * @return the value, or {@code null}.
     */
    Date getDate(int index);

    /**
     * Gets a column as a boolean.
     *
     * @param index the column index.
     * @return the value, or {@code null}.
     */
    Boolean getBoolean(int index);

    /**
     * Gets a column as bytes.
     *
     * @param index the column index.
     * @return the value, or {@code null}.
     */
    byte[] getBinary(int index);

    /**
     * Gets a column as the driver gives it.
     *
     * @param index the column index.
     * @return the value, or {@code null}.
     */
    Object getObject(int index);

    /**
     * Gets the number of columns.
     *
     * @return the number of columns.
     */
    int length();

    /**
     * Tells whether there is a current row.
     *
     * @return {@code true} while there is a current row.
     */
    boolean hasData();

    /**
     * Moves to the next row.
     */
    void next();
}
