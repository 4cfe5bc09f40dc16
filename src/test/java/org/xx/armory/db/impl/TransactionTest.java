/*
 * Exercises transaction handling of sessions made by a PostgresqlSessionFactory against the
 * PostgreSQL test database. It covers commit on dispose under default properties, rollback on
 * dispose under other properties, explicit commit and rollback through the manager's current
 * transaction, the local manager refusing a second session or a property change, and a
 * thread-context manager sharing one transaction across sessions. Each test gets a fresh data
 * source and factory from setUp, calls start() to initialize and recreate tx_item, and reads
 * TestDatabases.countCommitted, which by these assertions never sees uncommitted rows.
 */
package org.xx.armory.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Session;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.TransactionProperties;

class TransactionTest {
    private static final String INSERT = "INSERT INTO tx_item (name) VALUES ('a')";

    private SimpleDataSource dataSource;
    private PostgresqlSessionFactory factory;

    @BeforeEach
    void setUp() throws Exception {
        dataSource = TestDatabases.postgresql();
        factory = new PostgresqlSessionFactory();
        factory.setDataSource(dataSource);
    }

    @AfterEach
    void tearDown() throws Exception {
        factory.dispose();
        dataSource.dispose();
    }

    /**
     * Kept out of setUp so a test can install another transaction manager before initialize runs,
     * as threadContextManagerSharesOneTransaction does.
     */
    private void start() throws Exception {
        factory.initialize();
        TestDatabases.execute(factory, "DROP TABLE IF EXISTS tx_item", "CREATE TABLE tx_item (name VARCHAR(10))");
    }

    @Test
    void disposeCommitsUnderDefaultProperties() throws Exception {
        start();
        Session session = factory.newSession();
        session.update(INSERT);
        // Zero here shows the insert is still inside an open transaction that dispose has not yet
        // ended.
        assertEquals(0, TestDatabases.countCommitted("tx_item"));
        session.dispose();
        assertEquals(1, TestDatabases.countCommitted("tx_item"));
    }

    @Test
    void disposeRollsBackUnderReadOnlyProperties() throws Exception {
        start();
        // With these properties dispose discards the insert, so the committed count stays at zero.
        factory.getTransactionManager().setProperties(new TransactionProperties(true, true, false));
        Session session = factory.newSession();
        session.update(INSERT);
        session.dispose();
        assertEquals(0, TestDatabases.countCommitted("tx_item"));
    }

    @Test
    void commitsAndRollsBackExplicitly() throws Exception {
        start();
        TransactionManager manager = factory.getTransactionManager();
        manager.setProperties(new TransactionProperties(false, false, false));
        Session session = factory.newSession();
        session.update(INSERT);
        // The first insert is committed and the second rolled back, so one row survives: 1 + 0 =
        // 1.
        manager.current().commit();
        session.update(INSERT);
        manager.current().rollback();
        session.dispose();
        assertEquals(1, TestDatabases.countCommitted("tx_item"));
    }

    @Test
    void localManagerRefusesSecondSessionAndPropertyChangeWhileOneIsOpen() throws Exception {
        start();
        Session session = factory.newSession();
        // The local manager allows only one open session, so this second call fails.
        assertThrows(DbException.class, factory::newSession);
        assertThrows(IllegalStateException.class,
                () -> factory.getTransactionManager().setProperties(new TransactionProperties(false, true, true)));
        // The refused change must leave the default properties in place.
        assertEquals(new TransactionProperties(), ((LocalTransactionManager) factory.getTransactionManager()).getProperties());
        session.dispose();
    }

    @Test
    void threadContextManagerSharesOneTransaction() throws Exception {
        ThreadContextTransactionManager manager = new ThreadContextTransactionManager();
        manager.setDataSource(dataSource);
        // Set before start() so the factory is initialized with this manager.
        factory.setTransactionManager(manager);
        start();
        Session first = factory.newSession();
        Session second = factory.newSession();
        // Both sessions are registered as users of the same current transaction.
        assertEquals(2, manager.current().getUsers().size());
        first.update(INSERT);
        // The second session sees the first one's insert (count 1) while nothing is committed yet,
        // proving the shared transaction.
        assertEquals(1L, second.querySingle("SELECT COUNT(*) FROM tx_item", row -> row.getLong(0)).orElseThrow());
        assertEquals(0, TestDatabases.countCommitted("tx_item"));
        first.dispose();
        second.dispose();
        assertEquals(1, TestDatabases.countCommitted("tx_item"));
        // tearDown disposes only the factory and data source, so this manager is closed here.
        manager.close();
    }
}
