package org.xx.armory.db;

import java.util.Set;

/**
 * A database transaction, used by the objects enrolled in it.
 */
public interface Transaction extends AutoCloseable {
    /**
     * Enrolls a user in this transaction.
     *
     * @param user the user.
     * @return the connection of this transaction.
     */
    ConnectionRef enroll(Object user);

    /**
     * Revokes a user from this transaction.
     *
     * @param user the user.
     */
    void revoke(Object user);

    /**
     * Gets the enrolled users.
     *
     * @return the users.
     */
    Set<Object> getUsers();

    /**
     * Marks this transaction as holding uncommitted changes.
     */
    void setDirty();

    /**
     * Commits the changes.
     */
    void commit();

    /**
     * Rolls back the changes.
     */
    void rollback();

    /**
     * Tells whether this transaction can still be used.
     *
     * @return {@code true} until this transaction is closed.
     */
    boolean isActive();
}
