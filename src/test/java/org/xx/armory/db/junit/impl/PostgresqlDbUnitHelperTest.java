/*
 * Drives PostgresqlDbUnitHelper against the test PostgreSQL server through a full cycle. It
 * creates tables and a sequence with ddl, loads their metadata, reads XML datasets and inserts
 * them, queries the rows back to check type conversion, and exports a filtered table to XML. It
 * then resets the sequence and clears the tables. A second test checks that readXml rejects a
 * table whose metadata was never loaded.
 */
package org.xx.armory.db.junit.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xx.armory.db.impl.TestDatabases;

class PostgresqlDbUnitHelperTest {
	/**
	 * Encodes the text as UTF-8 bytes, the form readXml takes as input.
	 */
	private static ByteArrayInputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void roundTrip() throws Exception {
		PostgresqlDbUnitHelper helper = new PostgresqlDbUnitHelper(TestDatabases.PG_URL, TestDatabases.PG_USER, TestDatabases.PG_PASSWORD);
		// dbu_entry is dropped before dbu_account because its account_id references dbu_account.
		helper.ddl("DROP TABLE IF EXISTS dbu_entry");
		helper.ddl("DROP TABLE IF EXISTS dbu_account");
		helper.ddl("DROP SEQUENCE IF EXISTS dbu_seq");
		helper.ddl("CREATE TABLE dbu_account (id INTEGER PRIMARY KEY, name VARCHAR(20), balance NUMERIC(10, 2),"
				+ " opened TIMESTAMP, active BOOLEAN, photo BYTEA)");
		helper.ddl("CREATE TABLE dbu_entry (id INTEGER PRIMARY KEY, account_id INTEGER REFERENCES dbu_account (id),"
				+ " memo VARCHAR(20))");
		helper.ddl("CREATE SEQUENCE dbu_seq");
		// Metadata must be loaded before readXml accepts rows for a table, as
		// refusesRowsOfTableWithoutMetaData shows.
		helper.loadMetaData("dbu_account");
		helper.loadMetaData("dbu_entry");

		// Uppercase element and attribute names still map to the lowercase table; row 2 has an
		// empty BALANCE and a date-only OPENED, and row 3 omits several columns and has an
		// unparsable OPENED.
		helper.readXml("dbu_account", xml("<dataset>"
				+ "<DBU_ACCOUNT ID=\"1\" NAME=\"alice\" BALANCE=\"10.50\" OPENED=\"2024-01-02 03:04:05\" ACTIVE=\"true\" PHOTO=\"AQI=\"/>"
				+ "<DBU_ACCOUNT ID=\"2\" NAME=\"bob\" BALANCE=\"\" OPENED=\"2024-01-03\" ACTIVE=\"false\"/>"
				+ "<DBU_ACCOUNT ID=\"3\" NAME=\"carol\" OPENED=\"yesterday\"/>"
				+ "</dataset>"));
		helper.readXml("dbu_entry", xml("<dataset><DBU_ENTRY ID=\"7\" ACCOUNT_ID=\"1\" MEMO=\"first\"/></dataset>"));
		helper.insertAll(true);

		// NUMERIC comes back as BigDecimal with its scale kept, which matters because BigDecimal
		// equality compares scale, so 10.5 would not match 10.50.
		assertArrayEquals(new Object[] {"alice", new BigDecimal("10.50")},
				helper.executeQuery("SELECT name, balance FROM dbu_account WHERE id = ?", 1));
		// An empty attribute value is stored as NULL.
		assertNull(helper.executeQuery("SELECT balance FROM dbu_account WHERE id = ?", 2)[0]);
		assertArrayEquals(new byte[] {1, 2}, (byte[]) helper.executeQuery("SELECT photo FROM dbu_account WHERE id = ?", 1)[0]);
		// The unparsable timestamp is stored as NULL; a NULL timestamp and BYTEA come back as null.
		assertArrayEquals(new Object[] {null, null}, helper.executeQuery("SELECT opened, photo FROM dbu_account WHERE id = ?", 3));
		// The key is passed as a long although the column is INTEGER.
		List<Object[]> rows = helper.executeQueryList("SELECT memo FROM dbu_entry WHERE account_id = ? ORDER BY id", 1L);
		assertEquals(1, rows.size());
		assertEquals("first", rows.get(0)[0]);

		// Only rows matching the condition are loaded, so the export below holds alice alone, with
		// lowercase names and every column including PHOTO round-tripped.
		helper.load("dbu_account", "id = 1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		helper.writeXml("dbu_account", out);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><dataset><dbu_account id=\"1\" name=\"alice\" balance=\"10.50\""
				+ " opened=\"2024-01-02 03:04:05\" active=\"true\" photo=\"AQI=\"/></dataset>", out.toString(StandardCharsets.UTF_8));

		helper.executeQuery("SELECT nextval('dbu_seq')");
		helper.executeQuery("SELECT nextval('dbu_seq')");
		// After two nextval calls the reset makes the next value 1 again.
		helper.resetSequence("dbu_seq");
		assertEquals(1L, helper.executeQuery("SELECT nextval('dbu_seq')")[0]);

		// Both tables end empty even though dbu_entry references dbu_account; COUNT comes back as
		// a Long, hence 0L.
		helper.clearAll();
		assertEquals(0L, helper.executeQuery("SELECT COUNT(*) FROM dbu_account")[0]);
		assertEquals(0L, helper.executeQuery("SELECT COUNT(*) FROM dbu_entry")[0]);
	}

	@Test
	void refusesRowsOfTableWithoutMetaData() {
		PostgresqlDbUnitHelper helper = new PostgresqlDbUnitHelper(TestDatabases.PG_URL, TestDatabases.PG_USER, TestDatabases.PG_PASSWORD);
		// The exception is raised for the unknown table even though the dataset itself is empty
		// and well-formed.
		assertThrows(IllegalArgumentException.class, () -> helper.readXml("dbu_unknown", xml("<dataset/>")));
	}
}
