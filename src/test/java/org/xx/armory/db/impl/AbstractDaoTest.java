/*
 * Drives a small DAO subclass the way callers write one. Until a session factory is set,
 * checkState makes insert throw IllegalStateException. After that, each insert opens a session,
 * declares the auto-key column, runs the INSERT and stores the generated id. The DAO then reports
 * the id of the last inserted row as a long and as a string.
 */
package org.xx.armory.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.xx.armory.db.Session;

class AbstractDaoTest {
    /**
     * A DAO as its callers write one.
     */
    private static final class ItemDao extends AbstractDao {
        void insert(String name) throws Exception {
            checkState();
            // The session is disposed in finally whether the update succeeds or throws.
            Session session = getSessionFactory().newSession();
            try {
                // The auto key has to be declared before update so that getLastRowId returns the
                // SERIAL value the INSERT generated.
                session.setAutoKey("id");
                session.newParameter("name").setValue(name).add();
                session.update("INSERT INTO dao_item (name) VALUES (#name#)");
                setLastRowId(session.getLastRowId());
            } finally {
                session.dispose();
            }
        }

        String columns() {
            // Each name is trimmed and double-quoted, and the names are joined by commas with no
            // spaces.
            return joinFieldNames(new String[] {" id", "name "});
        }
    }

    @Test
    void insertsAndKeepsLastRowId() throws Exception {
        ItemDao dao = new ItemDao();
        assertThrows(IllegalStateException.class, () -> dao.insert("a"));
        assertEquals("\"id\",\"name\"", dao.columns());

        SimpleDataSource dataSource = TestDatabases.postgresql();
        PostgresqlSessionFactory factory = TestDatabases.initialize(new PostgresqlSessionFactory(), dataSource);
        try {
            // Dropping and recreating the table restarts SERIAL, so "a" gets id 1 and "b" gets id
            // 2.
            TestDatabases.execute(factory, "DROP TABLE IF EXISTS dao_item",
                    "CREATE TABLE dao_item (id SERIAL PRIMARY KEY, name VARCHAR(10))");
            dao.setSessionFactory(factory);
            dao.insert("a");
            dao.insert("b");
            assertEquals(2L, dao.getLastRowLongId());
            assertEquals("2", dao.getLastRowStringId());
        } finally {
            factory.dispose();
            dataSource.dispose();
        }
    }
}
