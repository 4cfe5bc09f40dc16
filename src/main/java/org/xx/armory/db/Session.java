package org.xx.armory.db;

import java.util.List;
import java.util.Optional;

import org.xx.armory.commons.LifeCycle;

/**
 * A database session. SQL names its parameters as {@code #name#}, bound as values, or {@code $name$}, written into
 * the SQL text. Disposing a session revokes it from its transaction.
 */
public interface Session extends LifeCycle {
    /**
     * Starts building a parameter of this session.
     *
     * @param name the parameter name.
     * @return the builder.
     */
    ParameterBuilder newParameter(String name);

    /**
     * Adds a parameter.
     *
     * @param parameter the parameter.
     */
    void addParameter(Parameter parameter);

    /**
     * Removes all parameters.
     *
     * @return this session.
     */
    Session clearParameters();

    /**
     * Sets how many results the next query skips.
     *
     * @param startRowIndex the number of results skipped.
     * @return this session.
     */
    Session setStartRowIndex(int startRowIndex);

    /**
     * Sets how many results the next query returns at most, 0 for all.
     *
     * @param maximumRows the number of results.
     * @return this session.
     */
    Session setMaximumRows(int maximumRows);

    /**
     * Sets the fetch size of queries, 0 for the driver's default.
     *
     * @param fetchSize the fetch size.
     * @return this session.
     */
    Session setFetchSize(int fetchSize);

    /**
     * Sets the column of the key that an update generates, {@code "*"} for any.
     *
     * @param autoKey the column name, blank for none.
     * @return this session.
     */
    Session setAutoKey(String autoKey);

    /**
     * Runs a query.
     *
     * @param sql    the SQL.
     * @param mapper maps the rows.
     * @param <T>    the result type.
     * @return the results.
     */
    <T> List<T> query(String sql, Mapper<T> mapper);

    /**
     * Runs a query for one result.
     *
     * @param sql    the SQL.
     * @param mapper maps the rows.
     * @param <T>    the result type.
     * @return the first result, if any.
     */
    <T> Optional<T> querySingle(String sql, Mapper<T> mapper);

    /**
     * Runs an update.
     *
     * @param sql the SQL.
     * @return the number of rows changed.
     */
    int update(String sql);

    /**
     * Calls a procedure that returns rows.
     *
     * @param procedure the procedure name.
     * @param mapper    maps the rows.
     * @param <T>       the result type.
     * @return the results.
     */
    <T> List<T> queryProc(String procedure, Mapper<T> mapper);

    /**
     * Calls a procedure that returns rows, for one result.
     *
     * @param procedure the procedure name.
     * @param mapper    maps the rows.
     * @param <T>       the result type.
     * @return the first result, if any.
     */
    <T> Optional<T> querySingleProc(String procedure, Mapper<T> mapper);

    /**
     * Calls a procedure.
     *
     * @param procedure the procedure name.
     * @return the update count that the driver reports.
     */
    int updateProc(String procedure);

    /**
     * Gets the key that the last update generated.
     *
     * @return the key, or {@code null}.
     */
    Object getLastRowId();
}
