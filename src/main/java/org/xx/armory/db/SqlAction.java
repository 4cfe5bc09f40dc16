package org.xx.armory.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An action on a JDBC connection.
 *
 * @param <R> the result type.
 */
@FunctionalInterface
public interface SqlAction<R> {
    /**
     * Runs the action.
     *
     * @param connection the connection.
     * @return the result.
     * @throws SQLException database error.
     */
    R call(Connection connection) throws SQLException;
}
