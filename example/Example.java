/*
 * Opens a PostgreSQL data source, a session factory on it and one session, then rebuilds
 * example_account and fills it through named parameters. Each object is created after the one it
 * depends on, and the finally block disposes them in reverse order even when a statement fails.
 */
import java.math.BigDecimal;

import org.xx.armory.commons.CurrencyFormatter;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.impl.PostgresqlSessionFactory;
import org.xx.armory.db.impl.SimpleDataSource;

/**
 * Stores two rows in the local PostgreSQL through session parameters, reads them back with a mapper and prints them,
 * then prints the amount given on the command line in Chinese capital numerals. README.md shows how to run it.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        SimpleDataSource dataSource = new SimpleDataSource();
        dataSource.setDriverClassName("org.postgresql.Driver");
        // Each connection setting can be overridden with a -D system property; otherwise the local
        // default applies.
        dataSource.setUrl(System.getProperty("armory.pg.url", "jdbc:postgresql://localhost:5432/armory"));
        dataSource.setUsername(System.getProperty("armory.pg.user", "armory"));
        dataSource.setPassword(System.getProperty("armory.pg.password", "armory"));
        dataSource.initialize();
        PostgresqlSessionFactory factory = new PostgresqlSessionFactory();
        factory.setDataSource(dataSource);
        factory.initialize();

        Session session = factory.newSession();
        try {
            session.update("DROP TABLE IF EXISTS example_account");
            session.update("CREATE TABLE example_account (name VARCHAR(50), balance NUMERIC(12, 2))");
            String[][] accounts = {{"alice", "195.56"}, {"bob", "1005"}};
            for (String[] account : accounts) {
                session.newParameter("name").setValue(account[0]).add();
                // The name parameter keeps the default STRING type, while balance is bound as
                // DECIMAL from its text, e.g. "1005".
                session.newParameter("balance").setType(ParameterType.DECIMAL).setValue(account[1]).add();
                session.update("INSERT INTO example_account (name, balance) VALUES (#name#, #balance#)");
            }
            // Ordering by name prints alice before bob, one "name balance" line per row.
            session.query("SELECT name, balance FROM example_account ORDER BY name",
                    row -> row.getString(0) + " " + row.getDecimal(1)).forEach(System.out::println);
        } finally {
            session.dispose();
            factory.dispose();
            dataSource.dispose();
        }

        // With no argument the amount is 195.56; text that is not a number makes BigDecimal throw
        // NumberFormatException.
        System.out.println(CurrencyFormatter.toHz(new BigDecimal(args.length > 0 ? args[0] : "195.56")));
    }
}
