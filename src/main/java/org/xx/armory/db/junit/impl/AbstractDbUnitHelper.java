package org.xx.armory.db.junit.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.sql.DataSource;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.impl.SimpleDataSource;
import org.xx.armory.db.junit.DbUnitHelper;
import org.xx.armory.db.junit.DbUnitTableReader;
import org.xx.armory.db.junit.DbUnitTableWriter;

/**
 * DB utility for test support.
 *
 * <p>Nothing in this class synchronizes access to the two maps, so an instance should be used from one thread at a
 * time.</p>
 */
public abstract class AbstractDbUnitHelper implements DbUnitHelper {

	private final Logger logger = LoggerFactory.getLogger(AbstractDbUnitHelper.class);

	private final DataSource dataSource;

	/**
	 * Column metadata per table, keyed by the trimmed table name in the case the caller used.
	 * Iteration order is the order of loadMetaData calls, and insertAll relies on that order.
	 */
	private final Map<String, Column[]> tables;

	/**
	 * Rows per table, each value held as a string in the same order as the columns in tables. An
	 * empty string stands for SQL NULL.
	 */
	private final Map<String, Row[]> tableRows;

	/**
	 * Constructor.
	 *
	 * @param dataSource The data source.
	 */
	protected AbstractDbUnitHelper(final DataSource dataSource) {
		Validators.notNull(dataSource, "dataSource");
		this.dataSource = dataSource;
		this.tables = new LinkedHashMap<>();
		this.tableRows = new LinkedHashMap<>();
	}

	/**
	 * Constructor.
	 *
	 * @param url Database URL.
	 * @param user Database user.
	 * @param password Database password.
	 */
	protected AbstractDbUnitHelper(final String url, final String user, final String password) {
		this("oracle.jdbc.driver.OracleDriver", url, user, password);
	}

	/**
	 * Constructor.
	 *
	 * @param driverClassName JDBC driver class name.
	 * @param url Database URL.
	 * @param user Database user.
	 * @param password Database password.
	 */
	protected AbstractDbUnitHelper(final String driverClassName, final String url, final String user, final String password) {
		// The (url, user, password) constructor names the Oracle JDBC driver class; a subclass
		// for another DBMS names its own.
		SimpleDataSource dataSource = new SimpleDataSource();
		dataSource.setDriverClassName(driverClassName);
		dataSource.setUrl(Validators.notBlank(url, "url").trim());
		dataSource.setUsername(Validators.notBlank(user, "user").trim());
		// A null or blank password becomes an empty string, whereas url and user must not be
		// blank.
		dataSource.setPassword(StringUtils.trimToEmpty(password));
		try {
			dataSource.initialize();
		} catch (Exception ex) {
			throw new DbException("cannot initialize data source", ex);
		}
		this.dataSource = dataSource;
		this.tables = new LinkedHashMap<>();
		this.tableRows = new LinkedHashMap<>();
	}

	/**
	 * Put parameter object.
	 *
	 * @param statement Statement.
	 * @param columnIndex Column index, started from 1.
	 * @param columnType Column type, from {@link Types}.
	 * @param columnValue Column value.
	 *
	 * @throws SQLException if error.
	 * @throws ParseException if error.
	 * @see Types
	 */
	private static void parameter(
			final PreparedStatement statement,
			final int columnIndex,
			final int columnType,
			final String columnValue
	) throws SQLException, ParseException {
		// An empty string and null both bind as SQL NULL, so an empty string value can never be
		// stored; this mirrors how content() reads NULL back as "".
		if (columnValue == null || columnValue.length() == 0) {
			statement.setNull(columnIndex, columnType);
		} else {
			switch (columnType) {
				case Types.TINYINT: statement.setByte(columnIndex, Byte.parseByte(columnValue)); break;
				case Types.SMALLINT: statement.setShort(columnIndex, Short.parseShort(columnValue)); break;
				case Types.INTEGER: statement.setInt(columnIndex, Integer.parseInt(columnValue)); break;
				case Types.BIGINT:
				case Types.DECIMAL:
				// BIGINT goes through BigDecimal, so a value such as "12.5" is accepted here and
				// rounding or rejection is left to the database.
				case Types.NUMERIC: statement.setBigDecimal(columnIndex, new BigDecimal(columnValue)); break;
				case Types.FLOAT: statement.setFloat(columnIndex, Float.parseFloat(columnValue)); break;
				case Types.REAL:
				case Types.DOUBLE: statement.setDouble(columnIndex, Double.parseDouble(columnValue)); break;
				case Types.BIT:
				// Any text other than exactly "true" or "1" binds as false, for example "TRUE" or
				// "yes".
				case Types.BOOLEAN: statement.setBoolean(columnIndex, "true".equals(columnValue) || "1".equals(columnValue)); break;
				// Only the first character is kept, so "AB" is stored as "A".
				case Types.CHAR: statement.setString(columnIndex, StringUtils.substring(columnValue, 0, 1)); break;
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				// Binary values are expected as standard Base64, for example "AQI=" decodes to the
				// two bytes 1 and 2. Invalid input throws IllegalArgumentException, not
				// ParseException.
				case Types.BLOB: statement.setBytes(columnIndex, Base64.getDecoder().decode(columnValue)); break;
				// Array content is never bound; a non-empty value still binds a null array.
				case Types.ARRAY: statement.setArray(columnIndex, null); break;
				case Types.DATE: statement.setDate(columnIndex, new Date(DateUtils.parseDate(columnValue, "yyyy-MM-dd").getTime())); break;
				case Types.TIME: statement.setTime(columnIndex, new Time(DateUtils.parseDate(columnValue, "HH:mm:ss").getTime())); break;
				// A timestamp accepts either a bare date or a date with seconds; "2020-01-02"
				// binds as midnight of that day.
				case Types.TIMESTAMP: statement.setTimestamp(
						columnIndex,
						new Timestamp(DateUtils.parseDate(columnValue, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss").getTime())
				); break;
				case Types.VARCHAR:
				case Types.NVARCHAR:
				case Types.NCHAR:
				case Types.LONGVARCHAR:
				case Types.LONGNVARCHAR:
				// Text types and every unlisted type bind the raw string unchanged.
				default: statement.setString(columnIndex, columnValue); break;
			}
		}
	}

	/**
	 * Check BigInteger value, return the default value (or 0 if it is blank) if null.
	 *
	 * @param value Value.
	 * @param defaultValue Default value.
	 *
	 * @return BigInteger.
	 */
	protected static BigInteger checkBigInteger(Long value, String defaultValue) {
		// A null or blank default gives zero, and a non-numeric default throws
		// NumberFormatException.
		final String trimmed = defaultValue == null ? "" : defaultValue.trim();
		return value != null ? BigInteger.valueOf(value) : !trimmed.isEmpty() ? new BigInteger(trimmed) : BigInteger.ZERO;
	}

	/**
	 * Check BigInteger value, return the default value if null.
	 *
	 * @param value Value.
	 * @param defaultValue Default value.
	 *
	 * @return BigInteger.
	 */
	protected static BigInteger checkBigInteger(Long value, long defaultValue) {
		return value != null ? BigInteger.valueOf(value) : BigInteger.valueOf(defaultValue);
	}

	/**
	 * Get connection.
	 *
	 * @return Connection.
	 *
	 * @throws SQLException if error.
	 */
	protected final Connection connection() throws SQLException {
		final Connection conn = this.dataSource.getConnection();
		// Every connection starts with auto-commit off, so each caller must commit or roll back
		// itself. Closing the connection without either leaves the outcome to the driver.
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * Encapsulate with underlying DBMS, for user identity like table and column names.
	 *
	 * @param identity User identity.
	 *
	 * @return Encapsulated identity, return the user identity by default.
	 */
	protected String wrap(final String identity) {
		// The hook for DBMS-specific quoting of table and column names; the default adds no
		// quoting.
		return identity;
	}

	/**
	 * Build table INSERT SQL.<pre>
	 *     INSERT INTO TABLE (c1, c2, ..., cn) VALUES (?, ?, ..., ?)</pre>
	 *
	 * @param tableName Table name.
	 * @param columnNames Column names.
	 *
	 * @return INSERT SQL statement.
	 */
	private String insertSql(String tableName, final String[] columnNames) {
		//noinspection AssignmentToMethodParameter
		tableName = Validators.notBlank(tableName, "tableName").trim().toUpperCase();
		Validators.notEmpty(columnNames, "columnNames");
		final StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(wrap(tableName)).append(" (");
		for (int i = 0; i < columnNames.length; i++) {
			sb.append(wrap(columnNames[i]));
			if (i < columnNames.length - 1) {
				sb.append(",");
			}
		}
		sb.append(") VALUES (");
		for (int i = 0; i < columnNames.length; i++) {
			sb.append("?");
			if (i < columnNames.length - 1) {
				sb.append(",");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Build DELETE SQL.
	 *
	 * @param tableName Table name.
	 *
	 * @return DELETE SQL statement.
	 */
	private String cleanSql(String tableName) {
		//noinspection AssignmentToMethodParameter
		tableName = Validators.notBlank(tableName, "tableName").trim().toUpperCase();
		return "DELETE FROM " + wrap(tableName);
	}

	/**
	 * Build SELECT SQL.
	 *
	 * @param tableName Table name.
	 * @param predicate Predicate.
	 *
	 * @return SELECT SQL statement.
	 */
	private String selectSql(String tableName, final String predicate) {
		//noinspection AssignmentToMethodParameter
		tableName = Validators.notBlank(tableName, "tableName").trim();
		final String sql = "SELECT * FROM " + wrap(tableName);
		// An empty predicate gives an unfiltered SELECT. The predicate is appended verbatim as SQL
		// text.
		return predicate.isEmpty() ? sql : sql + " WHERE " + predicate;
	}

	/**
	 * Query column meta data of table.
	 *
	 * @param tableName Table name.
	 *
	 * @return Column list.
	 */
	private Column[] metaData(String tableName) {
		//noinspection AssignmentToMethodParameter
		tableName = Validators.notBlank(tableName, "tableName").trim().toUpperCase();
		try (final Connection connection = connection()) {
			try (final Statement statement = connection.createStatement()) {
				statement.setFetchDirection(ResultSet.FETCH_FORWARD);
				// WHERE 0 = 1 returns no rows, so only the column metadata is fetched.
				statement.setFetchSize(1);
				// The table name is not passed through wrap here, unlike in the other SQL
				// builders.
				final String sql = "SELECT * FROM " + tableName + " WHERE 0 = 1";
				try (final ResultSet resultSet = statement.executeQuery(sql)) {
					final ResultSetMetaData meta = resultSet.getMetaData();
					final int c = meta.getColumnCount();
					final Column[] ret = new Column[c];
					for (int i = 0; i < c; i++) {
						ret[i] = new Column(meta.getColumnName(i + 1), meta.getColumnType(i + 1));
					}

					//	Do not commit.
					connection.rollback();

					return ret;
				}
			}
		} catch (SQLException ex) {
			throw new DbException(ex);
		}
	}

	/**
	 * Query records of table.
	 *
	 * @param tableName Table name.
	 * @param predicate Predicate.
	 *
	 * @return Rows.
	 */
	private Row[] resultSet(String tableName, final String predicate) {
		//noinspection AssignmentToMethodParameter
		tableName = Validators.notBlank(tableName, "tableName").trim();
		// loadMetaData must have been called for this table first; otherwise this fails before any
		// query runs.
		final Column[] columns = Validators.notNull(tables.get(tableName), tableName + ".columns");
		try (final Connection connection = connection()) {
			try (final Statement statement = connection.createStatement()) {
				statement.setFetchDirection(ResultSet.FETCH_FORWARD);
				statement.setFetchSize(0);
				final String sql = selectSql(tableName, predicate.trim());
				try (final ResultSet resultSet = statement.executeQuery(sql)) {
					final List<Row> rowList = new ArrayList<>();
					while (resultSet.next()) {
						// Column i of the result is decoded with the type of loaded column i, so
						// SELECT * must return the columns in the same order as when the metadata
						// was read.
						final String[] values = new String[resultSet.getMetaData().getColumnCount()];
						for (int i = 0; i < values.length; i++) {
							values[i] = content(resultSet, i + 1, columns[i].getType());
						}
						rowList.add(new Row(values));
					}

					//	Do not commit.
					connection.rollback();

					return rowList.toArray(new Row[0]);
				}
			}
		} catch (SQLException ex) {
			throw new DbException(ex);
		}
	}

	/**
	 * Get result content.
	 *
	 * @param resultSet Result set.
	 * @param columnIndex Column index.
	 * @param columnType Column type, see {@link Types}.
	 *
	 * @return Result string.
	 */
	private String content(final ResultSet resultSet, final int columnIndex, final int columnType) throws SQLException {
		Validators.notNull(resultSet, "resultSet");
		final String sValue;
		final boolean blValue;
		final byte btValue;
		final byte[] byValue;
		final String chValue;
		final int intValue;
		final short shValue;
		final double flValue;
		final double dbValue;
		final Date dateValue;
		final Time timeValue;
		final Timestamp tsValue;
		final Array array;
		final Object[] aryValue;
		final Object objValue;
		final BigDecimal decimalValue;
		switch (columnType) {
			case Types.NCHAR:
			case Types.LONGNVARCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				sValue = resultSet.getString(columnIndex);
				// Every getter reports NULL only through wasNull, and each branch maps NULL to "".
				// That keeps the round trip symmetric with parameter().
				return resultSet.wasNull() ? "" : sValue;
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.BIGINT:
				decimalValue = resultSet.getBigDecimal(columnIndex);
				return resultSet.wasNull() ? "" : decimalValue.toString();
			case Types.TINYINT:
				btValue = resultSet.getByte(columnIndex);
				return resultSet.wasNull() ? "" : String.valueOf(btValue);
			case Types.SMALLINT:
				shValue = resultSet.getShort(columnIndex);
				return resultSet.wasNull() ? "" : String.valueOf(shValue);
			case Types.INTEGER:
				intValue = resultSet.getInt(columnIndex);
				return resultSet.wasNull() ? "" : String.valueOf(intValue);
			case Types.BOOLEAN:
			case Types.BIT:
				blValue = resultSet.getBoolean(columnIndex);
				return resultSet.wasNull() ? "" : blValue ? "true" : "false";
			case Types.FLOAT:
				flValue = resultSet.getFloat(columnIndex);
				return resultSet.wasNull() ? "" : String.valueOf(flValue);
			case Types.REAL:
			case Types.DOUBLE:
				dbValue = resultSet.getDouble(columnIndex);
				return resultSet.wasNull() ? "" : String.valueOf(dbValue);
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				byValue = resultSet.getBytes(columnIndex);
				return resultSet.wasNull() ? "" : Base64.getEncoder().encodeToString(byValue);
			case Types.CHAR:
				chValue = resultSet.getString(columnIndex);
				// CHAR is cut to one character on read as well, matching how parameter() binds it.
				return resultSet.wasNull() ? "" : StringUtils.substring(chValue, 0, 1);
			case Types.DATE:
				dateValue = resultSet.getDate(columnIndex);
				return resultSet.wasNull() ? "" : DateFormatUtils.format(dateValue, "yyyy-MM-dd");
			case Types.TIME:
				timeValue = resultSet.getTime(columnIndex);
				return resultSet.wasNull() ? "" : DateFormatUtils.format(timeValue, "HH:mm:ss");
			case Types.TIMESTAMP:
				tsValue = resultSet.getTimestamp(columnIndex);
				return resultSet.wasNull() ? "" : DateFormatUtils.format(tsValue, "yyyy-MM-dd HH:mm:ss");
			case Types.ARRAY:
				array = resultSet.getArray(columnIndex);
				// A NULL array returns before getArray is called; the later wasNull check cannot
				// change the outcome.
				if (array == null) {
					return "";
				}
				aryValue = (Object[])array.getArray();
				return resultSet.wasNull() ? "" : StringUtils.join(aryValue, ',');
			case Types.CLOB:
			case Types.NCLOB:
			case Types.JAVA_OBJECT:
			case Types.OTHER:
			default:
				objValue = resultSet.getObject(columnIndex);
				return resultSet.wasNull() ? "" : String.valueOf(objValue);
		}
	}

	@Override
	public void readXml(String tableName, InputStream stream) throws XMLStreamException {
		//noinspection AssignmentToMethodParameter
		tableName = Validators.notBlank(tableName, "tableName").trim();
		Validators.notNull(stream, "stream");
		final Column[] columns = tables.get(tableName);
		if (columns == null) {
			throw new IllegalArgumentException("illegal table name: " + tableName);
		}
		// The rows read here replace anything earlier loaded or read for this table.
		final Row[] rows = DbUnitTableReader.read(stream).stream().map(row -> {
			final String[] values = new String[columns.length];
			for (Map.Entry<String, String> item : row.entrySet()) {
				for (int j = 0; j < columns.length; j++) {
					// XML attribute names match column names without regard to case. Attributes
					// with no matching column are dropped, and columns with no matching attribute
					// stay null, which inserts as NULL.
					if (columns[j].getName().equalsIgnoreCase(item.getKey())) {
						values[j] = item.getValue();
					}
				}
			}
			return new Row(values);
		}).toArray(Row[]::new);
		logger.debug("read {} row(s) for {}", rows.length, tableName);
		tableRows.put(tableName, rows);
	}

	@Override
	public void loadMetaData(String tableName) {
		//noinspection AssignmentToMethodParameter
		tableName = Validators.notBlank(tableName, "tableName").trim();
		tables.put(tableName, metaData(tableName));
	}

	@Override
	public void load(String tableName) {
		load(tableName, "");
	}

	@Override
	public void load(String tableName, final String predicate) {
		//noinspection AssignmentToMethodParameter
		tableName = Validators.notBlank(tableName, "tableName").trim();
		tableRows.put(tableName, resultSet(tableName, predicate));
	}

	@Override
	public void writeXml(String tableName, OutputStream stream) throws XMLStreamException {
		//noinspection AssignmentToMethodParameter
		tableName = Validators.notBlank(tableName, "tableName").trim();
		final Column[] columns = Validators.notNull(tables.get(tableName), tableName + ".columns");
		// If neither load nor readXml ran for this table, null rows are passed to the writer.
		DbUnitTableWriter.write(tableName, columns, tableRows.get(tableName), stream);
	}

	@Override
	public void ddl(final String sql) {
		logger.trace("DDL SQL: " + sql);
		try (final Connection connection = connection()) {
			try (final Statement statement = connection.createStatement()) {
				statement.execute(sql);
				connection.commit();
			}
		} catch (SQLException ex) {
			throw new DbException(ex);
		}
	}

	@Override
	public void insertAll(final boolean clean) {
		//	Clear and insert all data.
		final String[] tableNames = tables.keySet().toArray(new String[0]);
		//	Clear in reverse order, for referential integrity.
		if (clean) {
			// Tables are deleted in reverse registration order and inserted in forward order.
			// Parent tables should therefore be registered before their children.
			for (int i = tableNames.length - 1; i >= 0; i--) {
				clear(tableNames[i]);
			}
		}
		for (String tableName : tableNames) {
			final Column[] columns = tables.get(tableName);
			// A table with metadata but no rows makes insert fail its not-null check.
			final Row[] rows = tableRows.get(tableName);
			insert(tableName, columns, rows);
		}
	}

	@Override
	public void clearAll() {
		try (final Connection connection = connection()) {
			try (final Statement statement = connection.createStatement()) {
				// Like insertAll, this deletes in reverse registration order, children before their
				// parents, but in one transaction.
				final String[] tableNames = tables.keySet().toArray(new String[0]);
				for (int i = tableNames.length - 1; i >= 0; i--) {
					statement.executeUpdate(cleanSql(tableNames[i]));
				}
				connection.commit();
			}
		} catch (SQLException ex) {
			throw new DbException(ex);
		}
	}

	@Override
	public Object[] executeQuery(final String sql, final Object... parameters) {
		final List<Object[]> rows = executeQueryList(sql, parameters);
		if (rows == null) {
			return null;
		} else if (rows.size() == 0) {
			// An empty result and a null list both give null; otherwise only the first row is
			// returned.
			return null;
		} else {
			return rows.get(0);
		}
	}

	@Override
	public List<Object[]> executeQueryList(final String sql, final Object... parameters) {
		try (final Connection connection = connection()) {
			//	noinspection QuestionableName
			try (final PreparedStatement statement = connection.prepareStatement(sql)) {
				for (int i = 0; i < parameters.length; i++) {
					final Object parameter = parameters[i];
					if (parameter == null) {
						// Null parameters are rejected, because the SQL type needed for setNull is
						// unknown here.
						throw new NullPointerException("Parameters[" + i + "] is null");
					} else if (parameter instanceof Integer) {
						statement.setInt(i + 1, (Integer)parameter);
					} else if (parameter instanceof Long) {
						// Long is bound as BigDecimal, not with setLong.
						statement.setBigDecimal(i + 1, BigDecimal.valueOf((Long)parameter));
					} else if (parameter instanceof BigDecimal) {
						statement.setBigDecimal(i + 1, (BigDecimal)parameter);
					} else if (parameter instanceof BigInteger) {
						statement.setBigDecimal(i + 1, new BigDecimal((BigInteger)parameter));
					} else if (parameter instanceof Byte) {
						statement.setByte(i + 1, (Byte)parameter);
					} else if (parameter instanceof Short) {
						statement.setShort(i + 1, (Short)parameter);
					} else if (parameter instanceof Double) {
						statement.setDouble(i + 1, (Double)parameter);
					} else if (parameter instanceof Float) {
						statement.setFloat(i + 1, (Float)parameter);
					} else {
						// Any other type, including dates and booleans, is bound as its toString
						// text.
						statement.setString(i + 1, String.valueOf(parameter));
					}
				}
				try (final ResultSet resultSet = statement.executeQuery()) {
					final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
					final int l = resultSetMetaData.getColumnCount();
					final List<Object[]> ret = new ArrayList<>();
					while (resultSet.next()) {
						final Object[] row = new Object[l];
						for (int i = 0; i < l; i++) {
							final int columnType = resultSetMetaData.getColumnType(i + 1);
							row[i] = getRowValue(resultSet, i + 1, columnType);
						}
						ret.add(row);
					}

					//	Do not commit.
					connection.rollback();

					return ret;
				}
			}
		} catch (SQLException ex) {
			throw new DbException(ex);
		}
	}

	/**
	 * Get Java row value.
	 *
	 * @param resultSet {@link ResultSet}.
	 * @param columnIndex ResultSet column index.
	 * @param columnType {@link Types column type}.
	 *
	 * @return Java row value.
	 *
	 * @throws SQLException if any error.
	 * @see Types
	 */
	private Object getRowValue(final ResultSet resultSet, final int columnIndex, final int columnType) throws SQLException {
		switch (columnType) {
			case Types.NCHAR:
			case Types.LONGNVARCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				// Text values are trimmed, and NULL becomes an empty string.
				return StringUtils.trimToEmpty(resultSet.getString(columnIndex));
			case Types.BINARY:
			case Types.BLOB:
				// getBytes reads BYTEA as well as BLOB, and gives null for NULL.
				return resultSet.getBytes(columnIndex);
			case Types.DATE:
				// A NULL date, time or timestamp comes back as null.
				return toUtilDate(resultSet.getDate(columnIndex));
			case Types.TIME:
				return toUtilDate(resultSet.getTime(columnIndex));
			case Types.TIMESTAMP:
				return toUtilDate(resultSet.getTimestamp(columnIndex));
			case Types.OTHER:
			default:
				return resultSet.getObject(columnIndex);
		}
	}

	/**
	 * Copies a JDBC date, time or timestamp into a {@link java.util.Date}.
	 *
	 * @param value the JDBC value, may be null.
	 *
	 * @return the date, or null when the value is null.
	 */
	private static java.util.Date toUtilDate(final java.util.Date value) {
		return value == null ? null : new java.util.Date(value.getTime());
	}

	/**
	 * Insert rows to table.
	 *
	 * @param tableName Table name.
	 * @param columns Columns.
	 * @param rows Rows.
	 */
	private void insert(String tableName, Column[] columns, Row[] rows) {
		//noinspection AssignmentToMethodParameter
		tableName = Validators.notBlank(tableName, "tableName").trim();
		Validators.notEmpty(columns, "columns");
		Validators.notNull(rows, "rows");
		final String sql = insertSql(tableName, Stream.of(columns).map(Column::getName).toArray(String[]::new));
		logger.trace("INSERT SQL: " + sql);
		if (rows.length == 0) {
			logger.debug("no rows found of {}", tableName);
			return;
		}

		//	Check rows.
		for (Row row : rows) {
			// Rows may have more values than columns, and extra values are ignored; fewer values
			// are rejected before any write.
			if (row.size() < columns.length) {
				throw new IllegalStateException("expected " + columns.length + " values, but " + row.size() + " got");
			}
		}

		//	Write data.
		try (final Connection connection = connection()) {
			//	noinspection QuestionableName
			try (final PreparedStatement statement = connection.prepareStatement(sql)) {
				for (Row row : rows) {
					for (int i = 0; i < columns.length; i++) {
						final Object obj = row.get(i);
						try {
							parameter(statement, i + 1, columns[i].getType(), row.get(i));
						} catch (ParseException ex) {
							// An unparsable value logs a warning and binds NULL.
							statement.setNull(i + 1, columns[i].getType());
							logger.warn(
									"cannot create parameter[{}] of {}, {}",
									i + 1,
									obj,
									SysUtils.dumpException(ex)
							);
						}
					}
					statement.executeUpdate();
				}
				// All rows of one table are committed together, and each table gets its own
				// transaction.
				connection.commit();
				logger.debug("inserted {} row(s) into {}", rows.length, tableName);
			}
		} catch (SQLException ex) {
			throw new DbException(ex);
		}
	}

	/**
	 * Delete from table.
	 *
	 * @param tableName Table name.
	 */
	private void clear(String tableName) {
		//noinspection AssignmentToMethodParameter
		tableName = Validators.notBlank(tableName, "tableName").trim();
		try (final Connection connection = connection()) {
			try (final Statement statement = connection.createStatement()) {
				final int c = statement.executeUpdate(cleanSql(tableName));
				logger.debug("deleted {} row(s) from {}", c, tableName);
				connection.commit();
			}
		} catch (SQLException ex) {
			throw new DbException(ex);
		}
	}

}
