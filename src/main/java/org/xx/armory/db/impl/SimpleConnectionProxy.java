/*
 * Wraps one real JDBC connection so that the pool in SimpleDataSource can hand it out and take it
 * back without closing it. The pool side uses the free flag, test and shutdown. test opens a fresh
 * connection with the data source's URL and credentials when the held one is missing, closed or
 * fails a validity check, and shutdown closes it. The caller side uses close, which rolls back
 * uncommitted work when auto-commit is off and then passes the proxy to restoreConnection.
 * isClosed reports the free flag, and every other Connection method forwards unchanged to the real
 * connection, so test must have opened it first.
 */
package org.xx.armory.db.impl;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.xx.armory.commons.Validators;

/**
 * A pooled connection of {@link SimpleDataSource}.
 * <p>
 * Closing the proxy rolls back an open transaction, hands the proxy back to the pool and leaves the real connection
 * open. Every other method passes on to the real connection.
 * </p>
 */
final class SimpleConnectionProxy implements Connection {
    /** Seconds that {@link #test()} waits for the real connection to answer. */
    private static final int VALID_TIMEOUT = 5;
    /**
     * Owner of the pool; supplies the connection settings in test and takes the proxy back in
     * close.
     */
    private final SimpleDataSource dataSource;
    /**
     * The real connection. It stays null until the first test and becomes null again after
     * shutdown, and it is replaced whenever test finds it unusable.
     */
    private Connection connection;
    /**
     * Volatile so that a flag set by the pool on one thread is seen by a caller's close or
     * isClosed on another.
     */
    private volatile boolean free;

    /**
     * Creates a free proxy without a real connection.
     *
     * @param dataSource
     *            the data source that owns this proxy
     */
    SimpleConnectionProxy(SimpleDataSource dataSource) {
        // A proxy must always have an owner, because test and close call back into it.
        this.dataSource = Validators.notNull(dataSource, "dataSource");
        // A new proxy starts as if it were already in the pool, so close on it does nothing until
        // the pool marks it handed out.
        this.free = true;
    }

    /**
     * Tells whether this proxy is in the pool.
     *
     * @return {@code true} while this proxy is in the pool
     */
    boolean isFree() {
        return this.free;
    }

    /**
     * Marks this proxy as in the pool or handed out.
     *
     * @param free
     *            {@code true} when this proxy is in the pool
     */
    void setFree(boolean free) {
        // This only flips the flag and leaves the real connection alone, so opening or checking
        // that connection is done separately through test.
        this.free = free;
    }

    /**
     * Opens the real connection when none is open, or it is closed or not valid.
     *
     * @throws SQLException
     *             the real connection cannot be opened
     */
    void test() throws SQLException {
        // The checks short-circuit in this order: the null check keeps the next two calls from
        // failing, and isClosed comes before isValid. isValid may block for up to VALID_TIMEOUT
        // seconds, here 5, on a connection that does not answer.
        if (this.connection == null || this.connection.isClosed() || !this.connection.isValid(VALID_TIMEOUT)) {
            // The reference is replaced, not reused, so later calls forward to the new connection.
            this.connection = DriverManager.getConnection(this.dataSource.getUrl(), this.dataSource.getUsername(),
                    this.dataSource.getPassword());
        }
    }

    /**
     * Closes the real connection.
     *
     * @throws SQLException
     *             the real connection cannot be closed
     */
    void shutdown() throws SQLException {
        // A proxy that was never tested, or was already shut down, has nothing to close, so
        // calling shutdown twice is harmless.
        if (this.connection != null) {
            this.connection.close();
            // Clearing the reference makes the next test open a new connection instead of checking
            // a closed one.
            this.connection = null;
        }
    }

    /**
     * Rolls back when auto-commit is off and hands this proxy back to the pool; the real connection stays open.
     */
    @Override
    public synchronized void close() throws SQLException {
        // Closing a proxy that is already free does nothing, so a second close by the same caller
        // does not return it to the pool twice. close does not change free itself.
        if (!this.free) {
            // The finally block returns the proxy to the data source even when getAutoCommit or
            // rollback throws, and the exception still reaches the caller.
            try {
                // Work left open by a caller with auto-commit off is discarded, so it cannot leak
                // into the next user of the same real connection.
                if (!this.connection.getAutoCommit()) {
                    this.connection.rollback();
                }
            } finally {
                // The real connection is not closed here, only offered back for reuse.
                this.dataSource.restoreConnection(this);
            }
        }
    }

    /**
     * Tells whether this proxy has been handed back to the pool.
     *
     * @return {@code true} while this proxy is in the pool
     */
    @Override
    public boolean isClosed() throws SQLException {
        // A handed-out proxy reports open and a pooled one reports closed, whatever the real
        // connection's own state is.
        return this.free;
    }

    /**
     * From here to the end, each method calls the same method on the real connection and returns
     * its result or exception. On a proxy that test has never opened, connection is null and the
     * call fails.
     */
    @Override
    public Statement createStatement() throws SQLException {
        return this.connection.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return this.connection.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return this.connection.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return this.connection.nativeSQL(sql);
    }

    /**
     * Auto-commit set here stays on the real connection after close, which only rolls back and
     * never restores it.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        this.connection.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return this.connection.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        this.connection.commit();
    }

    @Override
    public void rollback() throws SQLException {
        this.connection.rollback();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return this.connection.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        this.connection.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return this.connection.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        this.connection.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return this.connection.getCatalog();
    }

    /**
     * Like auto-commit, isolation, read-only, catalog and schema settings stay with the real
     * connection when the proxy goes back to the pool.
     */
    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        this.connection.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return this.connection.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return this.connection.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        this.connection.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return this.connection.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return this.connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return this.connection.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        this.connection.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        this.connection.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return this.connection.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return this.connection.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return this.connection.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        this.connection.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        this.connection.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return this.connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return this.connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return this.connection.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return this.connection.prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return this.connection.prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        return this.connection.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return this.connection.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return this.connection.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return this.connection.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return this.connection.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        this.connection.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        this.connection.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return this.connection.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return this.connection.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return this.connection.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return this.connection.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        this.connection.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return this.connection.getSchema();
    }

    /**
     * abort and the other delegates act on the real connection directly, so they bypass the pool
     * bookkeeping that close does.
     */
    @Override
    public void abort(Executor executor) throws SQLException {
        this.connection.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        this.connection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return this.connection.getNetworkTimeout();
    }

    /**
     * Unwrapping returns the real connection's answer, so a caller that unwraps gets past the
     * proxy and its close behaviour.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return this.connection.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return this.connection.isWrapperFor(iface);
    }
}
