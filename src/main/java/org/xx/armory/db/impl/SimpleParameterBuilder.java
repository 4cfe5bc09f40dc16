/*
 * Collects the settings of one named parameter through chained setters and, on add, builds a
 * SimpleParameter from them and registers it with the session. Settings that are never set keep
 * their defaults: string type, input only, exact match and a null value. Each call to add creates
 * and registers a new parameter from the current settings.
 */
package org.xx.armory.db.impl;

import java.util.Arrays;
import java.util.EnumSet;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterBuilder;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;

/**
 * Builds a {@link SimpleParameter} and adds it to an {@link AbstractSession}.
 */
final class SimpleParameterBuilder implements ParameterBuilder {
    private final AbstractSession session;
    private final String name;
    private ParameterType type = ParameterType.STRING;
    /**
     * The default direction set holds IN only, so a parameter is input-only unless setDirections
     * is called.
     */
    private EnumSet<ParameterDirection> directions = EnumSet.of(ParameterDirection.IN);
    private MatchType matchType = MatchType.EXACT;
    /**
     * Stays null unless setValue is called.
     */
    private Object value;

    /**
     * Creates a builder.
     *
     * @param session
     *            the session that the parameter is added to
     * @param name
     *            the parameter name
     */
    SimpleParameterBuilder(AbstractSession session, String name) {
        this.session = Validators.notNull(session, "session");
        // Rejects a blank name at construction, so every parameter built here has a usable name.
        this.name = Validators.notBlank(name, "name");
    }

    /** {@inheritDoc} */
    @Override
    public ParameterBuilder setType(ParameterType type) {
        this.type = Validators.notNull(type, "type");
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ParameterBuilder setDirections(ParameterDirection... directions) {
        // notEmpty rejects an empty array first, because EnumSet.copyOf cannot build a set from an
        // empty list. Duplicates collapse, for example (IN, IN) becomes {IN}. Each call builds a
        // new set, so a parameter added earlier keeps its own set.
        this.directions = EnumSet.copyOf(Arrays.asList(Validators.notEmpty(directions, "directions")));
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ParameterBuilder setMatchType(MatchType matchType) {
        this.matchType = Validators.notNull(matchType, "matchType");
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public ParameterBuilder setValue(Object value) {
        // Unlike the other setters, this one has no null check, because null is a valid parameter
        // value.
        this.value = value;
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public Parameter add() {
        // Each add builds a new parameter from the current settings, so one builder can add
        // several parameters with the same name.
        final Parameter parameter = new SimpleParameter(this.name, this.type, this.directions, this.matchType, this.value);
        this.session.addParameter(parameter);
        return parameter;
    }
}
