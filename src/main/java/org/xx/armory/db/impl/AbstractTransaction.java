/*
 * Implements a transaction over one lazily opened JDBC connection that enrolled users share
 * through ConnectionRef. Users enroll to get the connection and revoke when done; with auto-commit
 * on, a revoke that removes a user commits at once. Work marks the transaction dirty through
 * setDirty(), and commit() or rollback() touch the database only when that flag is set, clearing
 * it as they do. close() rolls back and closes the connection and marks the transaction inactive,
 * which LocalTransactionManager checks before handing out its cached transaction.
 */
package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.ConnectionRef;
import org.xx.armory.db.DbException;
import org.xx.armory.db.SqlAction;
import org.xx.armory.db.Transaction;
import org.xx.armory.db.TransactionProperties;

/** Basic class to implement a {@linkplain org.xx.armory.db.Transaction database transaction}.<br> */
abstract class AbstractTransaction
    implements Transaction, AutoCloseable {

    /**
     * Opens its connection on the first execute() and reopens after that connection is closed, so
     * one wrapper can outlive several physical connections. Both methods are synchronized, so
     * concurrent callers share one connection and never open two at once.
     */
    private static final class ConnectionWrapper
        implements ConnectionRef {

        private final Logger logger = LoggerFactory.getLogger(ConnectionWrapper.class);
        private final DataSource dataSource;
        private final boolean autoCommit;
        private final boolean readOnly;
        private final int isolationLevel;
        private Connection connection;

        ConnectionWrapper(DataSource dataSource, boolean autoCommit, boolean readOnly, int isolationLevel) {
            this.dataSource = Validators.notNull(dataSource, "dataSource");
            this.autoCommit = autoCommit;
            this.readOnly = readOnly;
            this.isolationLevel = isolationLevel;
            this.connection = null;
        }

        private static boolean isAlive(Connection connection)
            throws SQLException {
            return (connection != null) && (!connection.isClosed());
        }

        @Override
        public synchronized final <R> R execute(SqlAction<R> action)
            throws SQLException {
            // 获取或者创建新连接
            Connection connection = this.connection;
            if (!isAlive(connection)) {
                // 创建新连接时，配置、启用连接
                connection = dataSource.getConnection();
                // If configuring fails, the fresh connection is closed and the stored one is left
                // unchanged, so the next call tries again instead of reusing a half-configured
                // connection.
                try {
                    connection.setAutoCommit(autoCommit);
                    connection.setReadOnly(readOnly);
                    connection.setTransactionIsolation(isolationLevel);
                } catch (SQLException ex) {
                    connection.close();
                    throw ex;
                }
                this.connection = connection;
                logger.trace("open connection: {}", connection);
            }

            // 现在，连接存在且可用，执行操作
            return action.call(connection);
        }

        @Override
        public synchronized final void close()
            throws SQLException {
            Connection connection = this.connection;
            if (isAlive(connection)) {
                try {
                    // Uncommitted work is rolled back before closing; a failing rollback is
                    // ignored so the connection is still closed and the field cleared.
                    connection.rollback();
                } catch (SQLException ex) {
                    // ignore
                }
                connection.close();
                this.connection = null;
                logger.trace("close connection: {}", connection);
            }
        }

    }

    private final Logger logger = LoggerFactory.getLogger(AbstractTransaction.class);
    /**
     * Guarded by synchronizing on the set itself; subclasses decide through doEnroll() and
     * doRevoke() how many users it may hold.
     */
    private final Set<Object> users;
    private final ConnectionRef connection;
    private final TransactionProperties properties;
    /**
     * Set by setDirty() and cleared by compareAndSet in commit() and rollback(), so of two calls
     * after one change only the first reaches the database.
     */
    private final AtomicBoolean dirty;
    private final AtomicBoolean active;

    /**
     * Creates a transaction.<br>
     *
     * @param dataSource The data source used to fetch connection(s).
     * @param properties Transaction parameters.
     */
    protected AbstractTransaction(DataSource dataSource, TransactionProperties properties) {
        super();

        Validators.notNull(dataSource, "dataSource");
        this.users = new HashSet<>();
        // Auto-commit is off so statements stay pending until commit(); read-only is never set on
        // the connection, and a read-only transaction is instead rolled back in commit().
        // isSerializable() picks SERIALIZABLE, otherwise READ_COMMITTED.
        this.connection = new ConnectionWrapper(dataSource, false, false,
            properties.isSerializable() ? Connection.TRANSACTION_SERIALIZABLE : Connection.TRANSACTION_READ_COMMITTED);
        this.properties = Validators.notNull(properties, "properties");
        this.dirty = new AtomicBoolean(false);
        this.active = new AtomicBoolean(true);
    }

    @Override
    public synchronized void close()
        throws Exception {
        // 无论connection是否正常关闭，事务都失效
        try {
            connection.close();
        } finally {
            // Runs in finally, so even a failed close leaves the transaction inactive and a
            // manager will replace it.
            active.set(false);
        }
    }

    protected final ConnectionRef getConnection() {
        return connection;
    }

    // ================================================================
    // implements Transaction methods
    // ================================================================

    @Override
    public final ConnectionRef enroll(Object user) {
        Validators.notNull(user, "user");
        synchronized (users) {
            // With the base doEnroll(), enrolling the same user twice returns the same connection
            // without logging again, since add() on a set returns false for a duplicate.
            if (doEnroll(users, user)) {
                logger.trace(toString() + " enroll " + user);
            }
        }
        return getConnection();
    }

    @Override
    public final void revoke(Object user) {
        Validators.notNull(user, "user");
        synchronized (users) {
            if (doRevoke(users, user)) {
                logger.trace(toString() + " revoke " + user);

                // 如果isAutoCommit()，则直接执行提交动作
                if (getProperties().isAutoCommit()) {
                    commit();
                }
            }
        }
    }

    @Override
    public final Set<Object> getUsers() {
        synchronized (users) {
            // The returned set cannot be modified by the caller but reflects later enrolls and
            // revokes.
            return Collections.unmodifiableSet(users);
        }
    }

    @Override
    public final void setDirty() {
        dirty.set(true);
    }

    @Override
    public void commit() {
        try {
            connection.execute(connection -> {
                // A read-only transaction never commits: if anything marked it dirty, the work is
                // rolled back instead.
                if (properties.isReadOnly()) {
                    if (dirty.compareAndSet(true, false)) {
                        connection.rollback();
                        logger.trace("rollback readonly transaction, connection = {}", connection);
                    } else {
                        logger.trace("transaction is not dirty, skip rolling");
                    }
                } else //
                if (dirty.compareAndSet(true, false)) {
                    try {
                        connection.commit();
                    } catch (SQLException ex) {
                        // A failed commit leaves the work for a rollback to undo.
                        dirty.set(true);
                        throw ex;
                    }
                    logger.trace("commit transaction, connection = {}", connection);
                } else {
                    logger.trace("transaction is not dirty, skip committing");
                }

                return null;
            });
        } catch (SQLException ex) {
            // An SQLException from opening the connection or from the commit itself is rethrown
            // unchecked as DbException.
            throw new DbException(ex);
        }
    }

    @Override
    public void rollback() {
        try {
            connection.execute(connection -> {
                if (dirty.compareAndSet(true, false)) {
                    connection.rollback();
                    logger.trace("rollback transaction, connection = {}", connection);
                } else {
                    logger.trace("transaction is not dirty, skip rolling");
                }

                return null;
            });
        } catch (SQLException ex) {
            throw new DbException(ex);
        }
    }

    @Override
    public boolean isActive() {
        return active.get();
    }

    // ================================================================
    // maintain users methods
    // ================================================================

    protected boolean doEnroll(Set<Object> users, Object user) {
        // Returns true only when the user was not yet present; MonopolyTransaction overrides this
        // to refuse a second user.
        return users.add(user);
    }

    protected boolean doRevoke(Set<Object> users, Object user) {
        return users.remove(user);
    }

    protected final TransactionProperties getProperties() {
        return properties;
    }

    // ================================================================
    // overrides java.lang.Object methods
    // ================================================================

    @Override
    public final String toString() {
        return super.toString() + "{users=[" + StringUtils.join(users, ",") + "]}";
    }

}
