package org.xx.armory.db;

import java.util.Set;

/**
 * A named parameter of a session.
 */
public interface Parameter {
    /**
     * Gets the name.
     *
     * @return the name.
     */
    String getName();

    /**
     * Gets the type.
     *
     * @return the type.
     */
    ParameterType getParameterType();

    /**
     * Gets the directions.
     *
     * @return the directions.
     */
    Set<ParameterDirection> getDirections();

    /**
     * Gets the value.
     *
     * @return the value.
     */
    Object getValue();

    /**
     * Sets the value.
     *
     * @param value the value.
     */
    void setValue(Object value);

    /**
     * Tells whether the value is {@code null}.
     *
     * @return {@code true} if the value is {@code null}.
     */
    boolean isNull();

    /**
     * Tells whether the value is empty.
     *
     * @return {@code true} if the value is not {@code null} and its text is empty.
     */
    boolean isEmpty();
}
