/*
 * Checks SimpleDataSource pooling against PostgreSQL with a pool of three connections. While three
 * connections are out, a fourth request waits until one is closed. That request then receives the
 * same connection object, still open and valid, with its uncommitted work not committed. A second
 * test shows that failed logins with a wrong password do not use up the pool.
 */
package org.xx.armory.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class SimpleDataSourceTest {
    @Test
    void poolsThreeConnections() throws Exception {
        SimpleDataSource dataSource = TestDatabases.postgresql();
        try {
            Connection first = dataSource.getConnection();
            dataSource.getConnection();
            dataSource.getConnection();
            // The fourth request runs on another thread because it blocks.
            CompletableFuture<Connection> fourth = CompletableFuture.supplyAsync(() -> {
                try {
                    return dataSource.getConnection();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            // It is still waiting after 300 ms, so no fourth connection was opened.
            assertThrows(TimeoutException.class, () -> fourth.get(300, TimeUnit.MILLISECONDS));

            try (Statement statement = first.createStatement()) {
                statement.execute("DROP TABLE IF EXISTS pool_item");
                statement.execute("CREATE TABLE pool_item (name VARCHAR(10))");
                // Auto-commit was on for the DDL, so the table exists; turning it off leaves the
                // INSERT uncommitted when the connection is closed.
                first.setAutoCommit(false);
                statement.executeUpdate("INSERT INTO pool_item VALUES ('left')");
            }
            first.close();
            // Closing first hands it to the waiting request.
            Connection again = fourth.get(5, TimeUnit.SECONDS);
            assertSame(first, again);
            assertFalse(again.isClosed());
            assertTrue(again.isValid(5));
            again.commit();
            // countCommitted uses a separate connection and sees 0 rows, so the INSERT left open
            // at close was not committed by the later commit.
            assertEquals(0, TestDatabases.countCommitted("pool_item"));
        } finally {
            dataSource.dispose();
        }
    }

    @Test
    void keepsConnectionsWhoseTestFailed() throws Exception {
        SimpleDataSource dataSource = TestDatabases.postgresql();
        try {
            // Changing the password affects connections opened after initialize.
            dataSource.setPassword("wrong");
            for (int i = 0; i < 3; i++) {
                // Three failures match the pool size; if each one kept a slot, the next
                // getConnection would block until the ten-second limit.
                assertThrows(SQLException.class, dataSource::getConnection);
            }
            dataSource.setPassword(TestDatabases.PG_PASSWORD);
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> dataSource.getConnection()).isValid(5));
        } finally {
            dataSource.dispose();
        }
    }
}
