package org.xx.armory.db.junit.impl;

import javax.sql.DataSource;

import org.xx.armory.db.junit.DbUnitHelper;

/**
 * PostgreSQL DB unit helper implementation, for PostgreSQL DBMS.
 */
public class PostgresqlDbUnitHelper extends AbstractDbUnitHelper implements DbUnitHelper {

	/**
	 * Constructor.
	 *
	 * @param dataSource The data source.
	 */
	public PostgresqlDbUnitHelper(DataSource dataSource) {
		super(dataSource);
	}

	/**
	 * Constructor.
	 *
	 * @param url Database URL.
	 * @param user Database user.
	 * @param password Database password.
	 */
	public PostgresqlDbUnitHelper(String url, String user, String password) {
		super("org.postgresql.Driver", url, user, password);
	}

	@Override
	protected String wrap(String identity) {
		// No quoting is applied, so PostgreSQL folds unquoted names to lower case. That makes the
		// upper-casing in the base class harmless.
		return identity;
	}

	/**
	 * Reset sequence start from 1.
	 *
	 * @param name Sequence name.
	 */
	public final void resetSequence(final String name) {
		resetSequence(name, 1L);
	}

	/**
	 * Reset sequence start from any value.
	 *
	 * @param name Sequence name.
	 * @param value Start value.
	 */
	public final void resetSequence(final String name, final long value) {
		// The name and value are concatenated into DDL text and executed and committed at once.
		// For example, resetSequence("s", 5) runs ALTER SEQUENCE s RESTART WITH 5.
		ddl("ALTER SEQUENCE " + wrap(name) + " RESTART WITH " + value);
	}

}
