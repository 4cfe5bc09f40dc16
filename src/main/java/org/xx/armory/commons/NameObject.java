package org.xx.armory.commons;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Name and object.
 */
@Immutable
public final class NameObject {
    private final String name;
    private final Object object;

    /**
     * Constructor.
     *
     * @param name
     *     object name, cannot be blank.
     * @param object
     *     object as the name specified.
     *
     * @throws IllegalArgumentException
     *     the name is blank or the object is null.
     */
    public NameObject(final String name, final Object object) {
        // The name is stored trimmed, so " a " and "a" refer to the same key.
        this.name = Validators.notBlank(name, "name").trim();
        this.object = Validators.notNull(object, "object");
    }

    /**
     * Gets the object name.
     *
     * @return the object name.
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Gets the object.
     *
     * @return the object.
     */
    public final Object getObject() {
        return this.object;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int hashCode() {
        // Hashing only the name keeps this consistent with equals, which also compares the object.
        return this.name.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof NameObject)) {
            return false;
        }
        final NameObject other = (NameObject)obj;
        return other.name.equals(this.name) && other.object.equals(this.object);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        // Escapes both values so that quotes inside the output stay balanced.
        return "{name=\"" + StringEscapeUtils.escapeJson(this.name) + "\",object=\"" + StringEscapeUtils.escapeJson(this.object.toString()) + "\",type=" + this.object.getClass().getSimpleName() + "}";
    }
}
