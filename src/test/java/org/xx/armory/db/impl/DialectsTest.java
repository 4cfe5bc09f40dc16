/*
 * Each test builds a data source and initializes one dialect's session factory on it. It then runs
 * the shared updateAndQuery round trip and disposes the factory before the data source in finally.
 * updateAndQuery creates a table, binds two named parameters, inserts one row and reads it back
 * through a row mapper. The MariaDB test also stores and reads back a BLOB.
 */
package org.xx.armory.db.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;

/**
 * One update and query through the MariaDB, Derby and Oracle session factories; Oracle's runs on PostgreSQL.
 */
class DialectsTest {
    /**
     * dropSql is null for Derby, whose database starts empty in a new temporary folder; the other
     * servers persist tables between runs.
     */
    private static void updateAndQuery(SessionFactory factory, String dropSql) throws Exception {
        if (dropSql != null) {
            TestDatabases.execute(factory, dropSql);
        }
        TestDatabases.execute(factory, "CREATE TABLE dialect_item (name VARCHAR(50), qty BIGINT)");
        Session session = factory.newSession();
        try {
            session.newParameter("name").setValue("apple").add();
            // qty is typed INTEGER so that it binds as a number for the BIGINT column.
            session.newParameter("qty").setType(ParameterType.INTEGER).setValue(3).add();
            // update returns the affected row count, 1 for a single-row INSERT.
            assertEquals(1, session.update("INSERT INTO dialect_item (name, qty) VALUES (#name#, #qty#)"));
            // The mapper reads columns by zero-based index and turns each row into "name:qty".
            assertEquals(List.of("apple:3"),
                    session.query("SELECT name, qty FROM dialect_item", row -> row.getString(0) + ":" + row.getLong(1)));
        } finally {
            session.dispose();
        }
    }

    @Test
    void mariadb() throws Exception {
        SimpleDataSource dataSource = TestDatabases.mariadb();
        MySqlSessionFactory factory = TestDatabases.initialize(new MySqlSessionFactory(), dataSource);
        try {
            updateAndQuery(factory, "DROP TABLE IF EXISTS dialect_item");
            TestDatabases.execute(factory, "DROP TABLE IF EXISTS dialect_blob", "CREATE TABLE dialect_blob (data BLOB)");
            Session session = factory.newSession();
            try {
                // BINARY binds the byte array for the BLOB column.
                session.newParameter("data").setType(ParameterType.BINARY).setValue(new byte[] {1, 2, 3}).add();
                session.update("INSERT INTO dialect_blob (data) VALUES (#data#)");
                assertArrayEquals(new byte[] {1, 2, 3},
                        session.querySingle("SELECT data FROM dialect_blob", row -> row.getBinary(0)).orElseThrow());
            } finally {
                session.dispose();
            }
        } finally {
            factory.dispose();
            dataSource.dispose();
        }
    }

    @Test
    void derby(@TempDir Path folder) throws Exception {
        // TestDatabases.derby also points derby.system.home at this folder.
        SimpleDataSource dataSource = TestDatabases.derby(folder);
        DerbySessionFactory factory = TestDatabases.initialize(new DerbySessionFactory(), dataSource);
        try {
            updateAndQuery(factory, null);
        } finally {
            factory.dispose();
            dataSource.dispose();
        }
    }

    @Test
    void oracleOnPostgresql() throws Exception {
        SimpleDataSource dataSource = TestDatabases.postgresql();
        OracleSessionFactory factory = TestDatabases.initialize(new OracleSessionFactory(), dataSource);
        try {
            // The Oracle factory runs the same round trip on the PostgreSQL data source.
            updateAndQuery(factory, "DROP TABLE IF EXISTS dialect_item");
        } finally {
            factory.dispose();
            dataSource.dispose();
        }
    }
}
