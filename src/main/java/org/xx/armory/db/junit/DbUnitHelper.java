package org.xx.armory.db.junit;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Loads, saves and compares table data for tests, in the flat XML form of {@link DbUnitTableReader}.
 */
public interface DbUnitHelper {

	/**
	 * Reads the rows of a table from flat XML; its metadata must have been loaded.
	 *
	 * @param tableName Table name.
	 * @param stream The XML.
	 *
	 * @throws XMLStreamException if the XML cannot be read.
	 */
	void readXml(String tableName, InputStream stream) throws XMLStreamException;

	/**
	 * Loads the column metadata of a table.
	 *
	 * @param tableName Table name.
	 */
	void loadMetaData(String tableName);

	/**
	 * Loads all rows of a table from the database.
	 *
	 * @param tableName Table name.
	 */
	void load(String tableName);

	/**
	 * Loads the rows of a table that match a predicate from the database.
	 *
	 * @param tableName Table name.
	 * @param predicate SQL predicate, empty for all rows.
	 */
	void load(String tableName, String predicate);

	/**
	 * Writes the rows of a table as flat XML.
	 *
	 * @param tableName Table name.
	 * @param stream The output.
	 *
	 * @throws XMLStreamException if the XML cannot be written.
	 */
	void writeXml(String tableName, OutputStream stream) throws XMLStreamException;

	/**
	 * Executes and commits a DDL statement.
	 *
	 * @param sql The statement.
	 */
	void ddl(String sql);

	/**
	 * Inserts the rows of all tables.
	 *
	 * @param clean Whether the tables are emptied first.
	 */
	void insertAll(boolean clean);

	/**
	 * Deletes all rows of all tables.
	 */
	void clearAll();

	/**
	 * Executes a query and returns its first row.
	 *
	 * @param sql The query.
	 * @param parameters Parameters.
	 *
	 * @return The first row, or null if there is none.
	 */
	Object[] executeQuery(String sql, Object... parameters);

	/**
	 * Executes a query and returns its rows.
	 *
	 * @param sql The query.
	 * @param parameters Parameters.
	 *
	 * @return The rows.
	 */
	List<Object[]> executeQueryList(String sql, Object... parameters);
}
