package org.xx.armory.db;

/**
 * Builds a parameter and adds it to its session.
 */
public interface ParameterBuilder {
    /**
     * Sets the type, {@link ParameterType#STRING} when not set.
     *
     * @param type the type.
     * @return this builder.
     */
    ParameterBuilder setType(ParameterType type);

    /**
     * Sets the directions, {@link ParameterDirection#IN} when not set.
     *
     * @param directions the directions.
     * @return this builder.
     */
    ParameterBuilder setDirections(ParameterDirection... directions);

    /**
     * Sets how a string value matches, {@link MatchType#EXACT} when not set.
     *
     * @param matchType the match type.
     * @return this builder.
     */
    ParameterBuilder setMatchType(MatchType matchType);

    /**
     * Sets the value.
     *
     * @param value the value.
     * @return this builder.
     */
    ParameterBuilder setValue(Object value);

    /**
     * Builds the parameter and adds it to the session.
     *
     * @return the parameter, whose OUT value can be read after the call.
     */
    Parameter add();
}
