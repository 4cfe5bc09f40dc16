package org.xx.armory.db;

import java.sql.SQLException;

/**
 * A reference to a connection that is opened when it is first used.
 */
public interface ConnectionRef extends AutoCloseable {
    /**
     * Runs an action on the connection.
     *
     * @param action the action.
     * @param <R>    the result type.
     * @return the result of the action.
     * @throws SQLException database error.
     */
    <R> R execute(SqlAction<R> action) throws SQLException;

    /**
     * Closes the connection.
     *
     * @throws SQLException database error.
     */
    @Override
    void close() throws SQLException;
}
