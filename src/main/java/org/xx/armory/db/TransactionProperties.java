package org.xx.armory.db;

import java.util.Objects;

import org.xx.armory.commons.Immutable;

/**
 * The properties of a transaction.
 */
@Immutable
public final class TransactionProperties {
    /**
     * All fields are final and set once, so instances can be shared between transactions.
     */
    private final boolean autoCommit;
    private final boolean readOnly;
    private final boolean serializable;

    /**
     * Constructs the default properties: auto-commit, neither read-only nor serializable.
     */
    public TransactionProperties() {
        // Auto-commit, not read-only, not serializable.
        this(true, false, false);
    }

    /**
     * Constructs properties.
     *
     * @param autoCommit   whether a transaction commits when a user is revoked.
     * @param readOnly     whether a transaction rolls back instead of committing.
     * @param serializable whether a transaction is serializable.
     */
    public TransactionProperties(boolean autoCommit, boolean readOnly, boolean serializable) {
        this.autoCommit = autoCommit;
        this.readOnly = readOnly;
        this.serializable = serializable;
    }

    /**
     * Tells whether a transaction commits when a user is revoked.
     *
     * @return the auto-commit flag.
     */
    public boolean isAutoCommit() {
        return autoCommit;
    }

    /**
     * Tells whether a transaction rolls back instead of committing.
     *
     * @return the read-only flag.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Tells whether a transaction is serializable.
     *
     * @return the serializable flag.
     */
    public boolean isSerializable() {
        return serializable;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof also rejects null. The class is final, so no subclass can break symmetry.
        if (!(other instanceof TransactionProperties)) {
            return false;
        }
        final TransactionProperties that = (TransactionProperties) other;
        // Compares the same three flags that hashCode uses, and the two must be kept in step.
        return autoCommit == that.autoCommit && readOnly == that.readOnly && serializable == that.serializable;
    }

    @Override
    public int hashCode() {
        // Equal instances hash alike because the same flags go in the same order.
        return Objects.hash(autoCommit, readOnly, serializable);
    }
}
