/*
 * Provides data sources and helpers for the database tests. Settings are read once into static
 * fields, and each server method builds and initializes a SimpleDataSource. initialize wires a
 * session factory to a data source, execute runs statements in a session of their own, and
 * countCommitted counts rows over a plain JDBC connection outside the pool. Callers own the data
 * sources and factories returned and dispose them.
 */
package org.xx.armory.db.impl;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;

/**
 * The test servers: JDBC URL, user and password from system properties (armory.pg.url, armory.pg.user, ...) or the
 * environment (ARMORY_PG_URL, ...), with the defaults that scripts/start-dbs.sh sets up on localhost.
 */
public final class TestDatabases {
    /**
     * These fields are computed when the class loads, so properties changed later have no effect.
     */
    public static final String PG_URL = setting("pg.url", "jdbc:postgresql://localhost:5432/armory");
    public static final String PG_USER = setting("pg.user", "armory");
    public static final String PG_PASSWORD = setting("pg.password", "armory");
    public static final String MARIADB_URL = setting("mariadb.url", "jdbc:mariadb://127.0.0.1:3306/armory");
    public static final String MARIADB_USER = setting("mariadb.user", "armory");
    public static final String MARIADB_PASSWORD = setting("mariadb.password", "armory");

    private TestDatabases() {
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("armory." + name);
        // A blank system property counts as absent and falls through to the environment.
        if (value == null || value.isBlank()) {
            // The environment name comes from the setting name: "pg.url" becomes ARMORY_PG_URL.
            value = System.getenv("ARMORY_" + name.replace('.', '_').toUpperCase());
        }
        return value == null || value.isBlank() ? defaultValue : value;
    }

    private static SimpleDataSource dataSource(String driver, String url, String user, String password) throws Exception {
        SimpleDataSource dataSource = new SimpleDataSource();
        dataSource.setDriverClassName(driver);
        dataSource.setUrl(url);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        // initialize is called only after all four settings are set.
        dataSource.initialize();
        return dataSource;
    }

    public static SimpleDataSource postgresql() throws Exception {
        return dataSource("org.postgresql.Driver", PG_URL, PG_USER, PG_PASSWORD);
    }

    public static SimpleDataSource mariadb() throws Exception {
        return dataSource("org.mariadb.jdbc.Driver", MARIADB_URL, MARIADB_USER, MARIADB_PASSWORD);
    }

    public static SimpleDataSource derby(Path folder) throws Exception {
        // derby.system.home is set for the whole JVM; create=true makes the db subfolder on first
        // connect, with an empty user and password.
        System.setProperty("derby.system.home", folder.toString());
        return dataSource("org.apache.derby.iapi.jdbc.AutoloadedDriver", "jdbc:derby:" + folder.resolve("db") + ";create=true", "", "");
    }

    /**
     * Initializes a factory on a data source.
     */
    public static <T extends SessionFactory> T initialize(T factory, SimpleDataSource dataSource) throws Exception {
        // The data source has to be set before initialize; a factory that is not initialized
        // refuses newSession.
        factory.setDataSource(dataSource);
        factory.initialize();
        return factory;
    }

    /**
     * Runs statements in a session of its own, which commits them when it is disposed.
     */
    public static void execute(SessionFactory factory, String... sqls) throws Exception {
        Session session = factory.newSession();
        try {
            for (String sql : sqls) {
                // Statements run in order; if one throws, the rest are skipped but the session is
                // still disposed.
                session.update(sql);
            }
        } finally {
            session.dispose();
        }
    }

    /**
     * Counts the rows of a PostgreSQL table on a connection of its own, which sees committed rows only.
     */
    public static long countCommitted(String table) throws SQLException {
        // DriverManager opens a connection that is not from any pool, so it sees only committed
        // rows.
        try (Connection connection = DriverManager.getConnection(PG_URL, PG_USER, PG_PASSWORD);
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
            // COUNT(*) always returns exactly one row, so the result of next() needs no check.
            resultSet.next();
            return resultSet.getLong(1);
        }
    }
}
