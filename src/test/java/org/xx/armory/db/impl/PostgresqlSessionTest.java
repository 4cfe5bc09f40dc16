/*
 * Runs a PostgreSQL session through typed parameter binding and row mapping, date-range
 * truncation, generated keys, one-shot paging, text substitution, LIKE patterns, function calls
 * with OUT and REFCURSOR results, recovery after a failed statement, and factory forking. Before
 * each test, setUp recreates the table and three functions and opens one shared session; tearDown
 * disposes the session, factory and data source in that order. The tests bind each statement's
 * parameters just before running it.
 */
package org.xx.armory.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;

class PostgresqlSessionTest {
    /**
     * Maps the first column to a string; every query on names reuses it.
     */
    private static final Mapper<String> NAME = row -> row.getString(0);

    private SimpleDataSource dataSource;
    private PostgresqlSessionFactory factory;
    private Session session;

    @BeforeEach
    void setUp() throws Exception {
        dataSource = TestDatabases.postgresql();
        factory = TestDatabases.initialize(new PostgresqlSessionFactory(), dataSource);
        // The table is dropped and recreated each time, so ids restart at 1 and no rows carry
        // over; pg_double answers through an OUT parameter and pg_list_items returns an open
        // REFCURSOR.
        TestDatabases.execute(factory,
                "DROP TABLE IF EXISTS pg_item",
                "CREATE TABLE pg_item (id SERIAL PRIMARY KEY, name VARCHAR(50), qty BIGINT, price NUMERIC(10, 2),"
                        + " created TIMESTAMP, active NUMERIC(1), data BYTEA)",
                "CREATE OR REPLACE FUNCTION pg_double(a BIGINT, OUT b BIGINT) AS $$ SELECT a * 2 $$ LANGUAGE SQL",
                "CREATE OR REPLACE FUNCTION pg_add_item(p_name VARCHAR, p_qty BIGINT) RETURNS VOID"
                        + " AS $$ INSERT INTO pg_item (name, qty) VALUES (p_name, p_qty) $$ LANGUAGE SQL",
                "CREATE OR REPLACE FUNCTION pg_list_items() RETURNS REFCURSOR AS $$ DECLARE c REFCURSOR; BEGIN"
                        + " OPEN c FOR SELECT name FROM pg_item ORDER BY id; RETURN c; END $$ LANGUAGE plpgsql");
        session = factory.newSession();
    }

    @AfterEach
    void tearDown() throws Exception {
        session.dispose();
        factory.dispose();
        dataSource.dispose();
    }

    /**
     * The name is bound again before each INSERT.
     */
    private void insert(String... names) {
        for (String name : names) {
            session.newParameter("name").setValue(name).add();
            session.update("INSERT INTO pg_item (name) VALUES (#name#)");
        }
    }

    @Test
    void updatesWithTypedParametersAndMapsRows() {
        session.newParameter("name").setValue("apple").add();
        // Values given as text are converted by their declared type: "12" to an integer, "3.50" to
        // a decimal and the date text to a timestamp, as the row read back shows.
        session.newParameter("qty").setType(ParameterType.INTEGER).setValue("12").add();
        session.newParameter("price").setType(ParameterType.DECIMAL).setValue("3.50").add();
        session.newParameter("created").setType(ParameterType.DATETIME).setValue("2024-02-10 08:30:00").add();
        // active is a NUMERIC(1) column; a BOOLEAN true is stored and read back as true.
        session.newParameter("active").setType(ParameterType.BOOLEAN).setValue(true).add();
        session.newParameter("data").setType(ParameterType.BINARY).setValue(new byte[] {1, 2}).add();
        assertEquals(1, session.update("INSERT INTO pg_item (name, qty, price, created, active, data)"
                + " VALUES (#name#, #qty#, #price#, #created#, #active#, #data#)"));

        List<String> rows = session.query("SELECT name, qty, price, created, active, data FROM pg_item",
                row -> row.getString(0) + "|" + row.getLong(1) + "|" + row.getDecimal(2) + "|"
                        + String.format("%tF %<tT", row.getDate(3)) + "|" + row.getBoolean(4) + "|"
                        + Arrays.toString(row.getBinary(5)));
        assertEquals(List.of("apple|12|3.50|2024-02-10 08:30:00|true|[1, 2]"), rows);

        session.newParameter("name").setValue("apple").add();
        // NUMERIC(10, 2) keeps scale 2, so the price comes back as 3.50.
        assertEquals(Optional.of(new BigDecimal("3.50")),
                session.querySingle("SELECT price FROM pg_item WHERE name = #name#", row -> row.getDecimal(0)));
        session.newParameter("name").setValue("pear").add();
        // No matching row gives an empty Optional, not an exception.
        assertFalse(session.querySingle("SELECT price FROM pg_item WHERE name = #name#", row -> row.getDecimal(0)).isPresent());
    }

    @Test
    void truncatesDateRangeParameters() {
        // Four rows sit on both sides of the February 2024 borders, and each row's name is its own
        // timestamp so the result shows which rows matched.
        for (String created : new String[] {"2024-01-31 23:59:59", "2024-02-01 00:00:00", "2024-02-29 23:59:59",
                "2024-03-01 00:00:00"}) {
            session.newParameter("name").setValue(created).add();
            session.newParameter("created").setType(ParameterType.DATETIME).setValue(created).add();
            session.update("INSERT INTO pg_item (name, created) VALUES (#name#, #created#)");
        }
        // START_DATE drops the time, giving 2024-02-01 00:00:00, and END_MONTH stretches
        // 2024-02-10 to 2024-02-29 23:59:59 because 2024 is a leap year, so BETWEEN keeps only the
        // two middle rows.
        session.newParameter("from").setType(ParameterType.START_DATE).setValue("2024-02-01 15:30:00").add();
        session.newParameter("to").setType(ParameterType.END_MONTH).setValue("2024-02-10").add();
        assertEquals(List.of("2024-02-01 00:00:00", "2024-02-29 23:59:59"),
                session.query("SELECT name FROM pg_item WHERE created BETWEEN #from# AND #to# ORDER BY created", NAME));
    }

    @Test
    void returnsGeneratedKey() {
        insert("a");
        // The auto key is set after "a" is inserted, so getLastRowId afterwards refers to "b".
        session.setAutoKey("id");
        insert("b");
        session.newParameter("id").setType(ParameterType.INTEGER).setValue(session.getLastRowId()).add();
        assertEquals(Optional.of("b"), session.querySingle("SELECT name FROM pg_item WHERE id = #id#", NAME));
    }

    @Test
    void pagesResultsOnceAndResets() {
        insert("a", "b", "c", "d", "e");
        // Start index 1 skips "a" and the maximum of 2 stops after "c".
        assertEquals(List.of("b", "c"),
                session.setStartRowIndex(1).setMaximumRows(2).query("SELECT name FROM pg_item ORDER BY id", NAME));
        // Paging applies only to the next statement; the following query returns all five rows
        // again.
        assertEquals(5, session.query("SELECT name FROM pg_item ORDER BY id", NAME).size());
        // Paging also applies to rows read from a function's REFCURSOR.
        assertEquals(List.of("b"), session.setStartRowIndex(1).setMaximumRows(1).queryProc("pg_list_items", NAME));
        assertEquals(5, session.query("SELECT name FROM pg_item ORDER BY id", NAME).size());
    }

    @Test
    void writesTextParametersAndMatchesPatterns() {
        insert("apple", "pineapple", "pear");
        // $table$ is written into the SQL text, while #p# is bound as a parameter.
        session.newParameter("table").setValue("pg_item").add();
        // STARTS_WITH "pe" matches pear but not pineapple, while CONTAINS "apple" then matches
        // both apple and pineapple.
        session.newParameter("p").setMatchType(MatchType.STARTS_WITH).setValue("pe").add();
        assertEquals(List.of("pear"), session.query("SELECT name FROM $table$ WHERE name LIKE #p# ORDER BY id", NAME));
        session.newParameter("p").setMatchType(MatchType.CONTAINS).setValue("apple").add();
        assertEquals(List.of("apple", "pineapple"), session.query("SELECT name FROM pg_item WHERE name LIKE #p# ORDER BY id", NAME));
        session.newParameter("name").setValue("apple").add();
        // The misspelled #nmae# names no bound parameter, so the query fails with DbException.
        assertThrows(DbException.class, () -> session.query("SELECT name FROM pg_item WHERE name = #nmae#", NAME));
        session.newParameter("name").setValue("pear").add();
        // After the failure the session still works once name is bound again.
        assertEquals(List.of("pear"), session.query("SELECT name FROM pg_item WHERE name = #name#", NAME));
    }

    @Test
    void callsFunctions() {
        session.newParameter("name").setValue("plum").add();
        session.newParameter("qty").setType(ParameterType.INTEGER).setValue(4).add();
        session.updateProc("pg_add_item");
        insert("fig");
        // pg_add_item inserts plum before fig is inserted, and the REFCURSOR lists rows by id, so
        // plum comes first.
        assertEquals(List.of("plum", "fig"), session.queryProc("pg_list_items", NAME));
        session.newParameter("a").setType(ParameterType.INTEGER).setValue(21).add();
        // An OUT parameter is filled by the call: 21 * 2 gives 42, read back as a Long.
        Parameter b = session.newParameter("b").setType(ParameterType.INTEGER).setDirections(ParameterDirection.OUT).add();
        session.updateProc("pg_double");
        assertEquals(42L, b.getValue());
    }

    @Test
    void failedFirstStatementLeavesFactoryUsable() throws Exception {
        insert("kept");
        // Disposing the session commits "kept", which takes SERIAL id 1.
        session.dispose();
        session = factory.newSession();
        // An explicit id 1 clashes with that primary key, so the new session's first statement
        // fails.
        assertThrows(DbException.class, () -> session.update("INSERT INTO pg_item (id, name) VALUES (1, 'again')"));
        session.dispose();
        session = factory.newSession();
        // A fresh session from the same factory still works, and the committed row survives.
        assertEquals(List.of("kept"), session.query("SELECT name FROM pg_item", NAME));
    }

    @Test
    void forkWorksOnceInitialized() throws Exception {
        insert("a");
        // "a" is committed before forking so that the fork's own session can see it.
        session.dispose();
        session = factory.newSession();
        SessionFactory fork = factory.fork();
        assertInstanceOf(PostgresqlSessionFactory.class, fork);
        assertEquals(dataSource, fork.getDataSource());
        // The fork is of the same type and shares the data source, but newSession throws until
        // initialize is called on it.
        assertThrows(IllegalStateException.class, fork::newSession);
        fork.initialize();
        try {
            Session forked = fork.newSession();
            assertEquals(List.of("a"), forked.query("SELECT name FROM pg_item", NAME));
            forked.dispose();
        } finally {
            fork.dispose();
        }
    }
}
