/*
 * Runs SQL text and stored procedures for a session enrolled in a Transaction, binding named
 * parameters and turning result rows into objects through a Mapper. Callers add parameters and may
 * set paging, fetch size and an auto-key column, then call a query or update method. That method
 * rewrites placeholders in prepareSQL or builds call text in prepareProc, binds values in
 * prepareStatement or prepareCall, and walks the rows through InnerDbRow in map or mapSingle. Once
 * a statement has been prepared and run, the parameter list is cleared; query methods also reset
 * paging, while fetch size and auto-key persist. initialize must run first, because it obtains the
 * connection from the transaction.
 */
package org.xx.armory.db.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.ConnectionRef;
import org.xx.armory.db.DbException;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterBuilder;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.Transaction;

/**
 * 实现{@link Session}的抽象数据库会话。
 */
abstract class AbstractSession extends AbstractLifeCycle implements Session {

    /**
     * 查找"#name#"或"$name$"形式表示的参数。
     */
    private static final Pattern PARAMETER_PLACEHOLDER = Pattern.compile("(#([a-zA-Z_][a-zA-Z0-9_]*)#)|(\\$([a-zA-Z_][a-zA-Z0-9_]*)\\$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Logger logger = LoggerFactory.getLogger(AbstractSession.class);

    /**
     * 和此{@code Session}相关的{@code Transaction}。
     */
    private final Transaction transaction;
    /**
     * 此{@code Session}使用的{@link Parameter}。
     */
    private final List<Parameter> parameters;
    /**
     * 在{@code Transaction}中取到的{@link ConnectionRef}。
     */
    private ConnectionRef connection;
    /**
     * 自动生成键的字段名。
     */
    private String autoKey;
    /**
     * 从最后一次{@link #update(String)}的返回中取得自动生成键。
     */
    private Object lastRowId;
    /**
     * 从{@link #query(String, Mapper)}或{@link #queryProc(String, Mapper)}时起始行索引。
     */
    private int startRowIndex;
    /**
     * 从{@link #query(String, Mapper)}或{@link #queryProc(String, Mapper)}返回时的最大数量。
     */
    private int maximumRows;
    /**
     * 从{@link #query(String, Mapper)}查询时的取值大小。
     */
    private int fetchSize;

    /**
     * The transaction must be non-null. The connection stays null until initialize enrolls the
     * session. An empty autoKey means no generated keys are requested, and zero paging values mean
     * no skip and no row limit.
     */
    AbstractSession(Transaction transaction) {
        this.transaction = Validators.notNull(transaction, "transaction");
        connection = null;
        autoKey = "";
        lastRowId = null;
        parameters = new ArrayList<>();
        startRowIndex = 0;
        maximumRows = 0;
        fetchSize = 0;
    }

    /**
     * 根据指定的参数名从{@code parameters}列表中取得{@link Parameter}。
     *
     * @param parameterName 需要取得的参数名。
     * @param parameters    参数集合。
     * @return 表示参数名的参数，找不到时返回{@code null}。
     */
    private static Parameter getParameterByName(String parameterName, Collection<? extends Parameter> parameters) {
        // Names are compared case-insensitively and null entries are skipped. The first match
        // wins, so with duplicate names such as "id" and "ID" only the earlier-added parameter is
        // ever used.
        Validators.notBlank(parameterName, "parameterName");
        if (parameters == null || parameters.size() == 0) {
            return null;
        }
        for (Parameter parameter : parameters) {
            if (parameter == null || !parameterName.equalsIgnoreCase(parameter.getName())) {
                continue;
            }
            return parameter;
        }
        return null;
    }

    /**
     * 从{@link CallableStatement}取得{@code OUT}类型参数的值，更新{@code parameters}。
     *
     * @param statement  {@link CallableStatement}。
     * @param parameters 参数集合。
     * @throws SQLException 数据库操作错误。
     */
    private static void retrieveOutParameters(CallableStatement statement, List<? extends Parameter> parameters)
            throws SQLException {
        Validators.notNull(statement, "statement");
        Validators.notNull(parameters, "parameters");

        // List index i maps to JDBC position i + 1, mirroring addParameters. The list must be the
        // same one used to prepare the call, or values are read from the wrong positions.
        for (int i = 0; i < parameters.size(); i++) {
            Parameter parameter = parameters.get(i);
            if (!parameter.getDirections().contains(ParameterDirection.OUT)) {
                continue;
            }
            switch (parameter.getParameterType()) {
                case STRING:
                    parameter.setValue(statement.getString(i + 1));
                    break;
                case INTEGER: {
                    // getLong returns 0 for SQL NULL, so wasNull tells a stored zero from a
                    // missing value; the DOUBLE and BOOLEAN cases rely on the same check.
                    long iv = statement.getLong(i + 1);
                    parameter.setValue(statement.wasNull() ? null : iv);
                    break;
                }
                case DECIMAL:
                    parameter.setValue(statement.getBigDecimal(i + 1));
                    break;
                case DATETIME:
                case START_DATE:
                case START_MONTH:
                case START_YEAR:
                case END_DATE:
                case END_MONTH:
                case END_YEAR:
                    parameter.setValue(statement.getTimestamp(i + 1));
                    break;
                case DOUBLE: {
                    double dv = statement.getDouble(i + 1);
                    parameter.setValue(statement.wasNull() ? null : dv);
                    break;
                }
                case BOOLEAN: {
                    long booleanValue = statement.getLong(i + 1);
                    // Booleans travel as numbers: any nonzero value reads as true, so 2 gives true
                    // and 0 gives false.
                    parameter.setValue(statement.wasNull() ? null : (booleanValue != 0));
                    break;
                }
                case BINARY: {
                    Blob blobValue = statement.getBlob(i + 1);
                    try {
                        if (blobValue != null) {
                            // The whole blob is copied into a byte array, starting at position 1
                            // as JDBC requires. The finally block frees the blob whether or not
                            // reading succeeds.
                            parameter.setValue(blobValue.getBytes(1, (int) blobValue.length()));
                        }
                    } finally {
                        if (blobValue != null) {
                            blobValue.free();
                        }
                    }
                    break;
                }
                case RESULT_SET:
                    // A cursor output is not stored on the parameter; getProcResultSet reads a
                    // cursor in the first position straight from the statement instead.
                    parameter.setValue(null);
                    break;
                default:
                    throw new IllegalArgumentException("illegal parameter type: " + parameter.getParameterType());
            }
        }
    }

    /**
     * 从{@link ResultSet}中读取一行记录。
     *
     * @param rs                {@link ResultSet}。
     * @param resultSetMetaData {@link ResultSet}的{@link ResultSetMetaData}。
     * @return 结果行内容。
     * @throws SQLException 数据库操作错误。
     */
    private static Object[] mapRow(ResultSet rs, ResultSetMetaData resultSetMetaData) throws SQLException {
        Validators.notNull(rs, "rs");
        Validators.notNull(resultSetMetaData, "resultSetMetaData");

        // Builds one Object per column according to its JDBC type. Integer-like and boolean
        // columns become Long, binary and CLOB columns become byte arrays, DECIMAL becomes
        // BigDecimal, and floating types become Double. DATE and TIMESTAMP become a Calendar, and
        // every other type becomes a String.
        int colCount = resultSetMetaData.getColumnCount();
        Object[] row = new Object[colCount];
        for (int i = 1; i <= colCount; i++) {
            int colType = resultSetMetaData.getColumnType(i);
            Object value;
            switch (colType) {
                case Types.BIT:
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.BOOLEAN:
                    value = rs.getLong(i);
                    break;

                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BLOB:
                case Types.CLOB:
                    value = rs.getBytes(i);
                    break;

                case Types.DECIMAL:
                    value = rs.getBigDecimal(i);
                    break;

                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    value = rs.getDouble(i);
                    break;

                case Types.DATE:
                case Types.TIMESTAMP: {
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date(rs.getTimestamp(i).getTime()));

                    value = c;
                    break;
                }
                default:
                    value = rs.getString(i);
            }
            // wasNull reports on the getter called last, so it must be checked right after reading
            // column i; a NULL integer column thus becomes null rather than 0L.
            row[i - 1] = rs.wasNull() ? null : value;
        }

        return row;
    }

    /**
     * Reads the whole character stream into a String and frees the CLOB in every case. Read
     * failures surface as DbException, while a failure to free is only printed, so it does not
     * replace the value or exception already produced.
     */
    private static String clobToString(Clob clob) {
        if (clob == null) {
            return null;
        }
        try {
            return SysUtils.readString(clob.getCharacterStream());
        } catch (SQLException ex) {
            throw new DbException(ex);
        } catch (IOException ex) {
            throw new DbException(ex);
        } finally {
            try {
                clob.free();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 取得指定字段名的自动生成键值。
     *
     * @param statement {@link Statement}。
     * @param autoKey   自动生成键的字段名。
     * @return 自动生成键值。
     * @throws SQLException 数据库操作错误。
     */
    private Object getGeneratedKey(Statement statement, String autoKey) throws SQLException {
        // Reads the first column of every generated-key row and keeps the last one, so a statement
        // that produced several keys reports the final row's key. An empty autoKey skips the
        // lookup and returns null.
        Object ret = null;
        if (autoKey != null && !autoKey.isEmpty()) {
            try (ResultSet resultSet = statement.getGeneratedKeys()) {
                if (resultSet != null) {
                    while (resultSet.next()) {
                        ret = resultSet.getObject(1);
                    }
                }
            }
            if (ret != null) {
                logger.trace("auto generated key \"{}\": \"{}\" found", autoKey, ret);
            } else {
                logger.warn("auto generated key \"{}\" not found", autoKey);
            }
        }

        return ret;
    }

    @Override
    public void initialize() throws Exception {
        super.initialize();
        // The connection obtained here serves every later execution until dispose, so no query or
        // update can run before initialize.
        connection = transaction.enroll(this);
    }

    @Override
    public void dispose() throws Exception {
        super.dispose();
        // Removes the session from the transaction it enrolled in during initialize.
        transaction.revoke(this);
    }

    /**
     * 将{@code parameters}的内容更新到{@code statement}。
     *
     * @param statement  {@link PreparedStatement}。
     * @param parameters 参数集合。
     * @throws SQLException 数据库操作错误。
     */
    private void addParameters(PreparedStatement statement, List<? extends Parameter> parameters) throws SQLException {
        // Binds parameters in list order at position index + 1. A null entry is skipped but still
        // takes up its position, so the following parameters keep lining up with their
        // placeholders.
        Validators.notNull(statement, "statement");
        if (parameters != null && parameters.size() > 0) {
            for (int i = 0; i < parameters.size(); i++) {
                Parameter parameter = parameters.get(i);
                if (parameter != null) {
                    addParameter(statement, i + 1, parameter);
                }
            }
        }
    }

    /**
     * 根据指定的SQL文本，预备SQL语句。
     *
     * @param sql        SQL文本。
     * @param parameters 参数集合。
     * @return {@link PreparedStatement}。
     * @throws SQLException 数据库操作错误。
     */
    private PreparedStatement prepareStatement(String sql, List<? extends Parameter> parameters) throws SQLException {
        // Whether it succeeds or fails, the statement makes the next commit or rollback reach the database.
        transaction.setDirty();
        PreparedStatement statement;
        // autoKey decides how generated keys are requested. An empty value requests none, and "*"
        // lets the driver choose the key columns. Any other value names the single key column to
        // return, such as "ID".
        if (StringUtils.isBlank(autoKey)) {
            // 不需要返回自动生成键。
            statement = connection.execute(conn -> conn.prepareStatement(sql, Statement.NO_GENERATED_KEYS));
        } else if ("*".equals(autoKey)) {
            statement = connection.execute(conn -> conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS));
        } else {
            statement = connection.execute(conn -> conn.prepareStatement(sql, new String[]{autoKey}));
        }

        try {
            // Per the JDBC contract of setQueryTimeout, the value is in seconds, so each statement
            // is limited to 20 seconds.
            statement.setQueryTimeout(20);
            addParameters(statement, parameters);
        } catch (SQLException | RuntimeException ex) {
            // The statement is closed here when binding fails, because the caller's
            // try-with-resources never receives it.
            statement.close();
            throw ex;
        }

        return statement;
    }

    /**
     * 根据指定的SQL文本，预备SQL存储过程。
     *
     * @param sql        SQL存储过程文本。
     * @param parameters 参数集合。
     * @return {@link CallableStatement}。
     * @throws SQLException 数据库操作错误。
     */
    private CallableStatement prepareCall(String sql, List<? extends Parameter> parameters) throws SQLException {
        transaction.setDirty();
        // Procedure calls ignore autoKey; the text is the {call ...} form built by prepareProc.
        CallableStatement statement = connection.execute(connection -> connection.prepareCall(sql));
        try {
            statement.setQueryTimeout(20);
            addParameters(statement, parameters);
        } catch (SQLException | RuntimeException ex) {
            statement.close();
            throw ex;
        }

        return statement;
    }

    @Override
    public ParameterBuilder newParameter(String name) {
        return new SimpleParameterBuilder(this, name);
    }

    @Override
    public void addParameter(Parameter parameter) {
        // Parameters accumulate in insertion order until an execution clears them. SQL text finds
        // them by name, but for procedures the insertion order fixes the argument positions.
        parameters.add(Validators.notNull(parameter, "parameter"));
    }

    @Override
    public Session clearParameters() {
        parameters.clear();
        return this;
    }

    @Override
    public Session setStartRowIndex(int startRowIndex) {
        // No range check is made here. map skips this many mapped results before collecting any,
        // and reset zeroes the value after each query, so it affects only the next query.
        this.startRowIndex = startRowIndex;
        return this;
    }

    @Override
    public Session setMaximumRows(int maximumRows) {
        // Zero means unlimited, as needMoreData treats it; like startRowIndex, the value lasts for
        // one query only.
        this.maximumRows = maximumRows;
        return this;
    }

    @Override
    public Session setFetchSize(int fetchSize) {
        // Zero leaves the driver's default in place. Unlike the paging values, this setting
        // survives from one execution to the next.
        Validators.greaterThanOrEqual(fetchSize, "fetchSize", 0);

        this.fetchSize = fetchSize;
        return this;
    }

    @Override
    public Session setAutoKey(String autoKey) {
        // Null and whitespace-only values become the empty string, which turns off generated-key
        // retrieval; the setting persists across executions.
        this.autoKey = StringUtils.trimToEmpty(autoKey);
        return this;
    }

    @Override
    public <T> List<T> query(final String sql, final Mapper<T> mapper) {
        Validators.notBlank(sql, "sql");
        Validators.notNull(mapper, "mapper");

        // The SQL is rewritten and logged before any statement exists, so an unknown placeholder
        // fails without touching the connection or marking the transaction dirty.
        ImmutablePair<String, List<Parameter>> pair = prepareSQL(sql);
        logSql(pair.left, pair.right);
        try (PreparedStatement statement = prepareStatement(pair.left, pair.right)) {
            statement.setFetchDirection(ResultSet.FETCH_FORWARD);
            if (fetchSize > 0) {
                statement.setFetchSize(fetchSize);
            }

            // The result set is not closed separately: it belongs to the statement closed by
            // try-with-resources, and map reads every row it needs before returning.
            return map(statement.executeQuery(), mapper);
        } catch (SQLException ex) {
            throw new DbException(ex);
        } finally {
            // Runs whether the query succeeds or fails, clearing parameters and paging before the
            // next call.
            reset();
        }
    }

    @Override
    public <T> Optional<T> querySingle(final String sql, final Mapper<T> mapper) {
        Validators.notBlank(sql, "sql");
        Validators.notNull(mapper, "mapper");

        ImmutablePair<String, List<Parameter>> pair = prepareSQL(sql);
        logSql(pair.left, pair.right);
        try (PreparedStatement statement = prepareStatement(pair.left, pair.right)) {
            statement.setFetchDirection(ResultSet.FETCH_FORWARD);
            // A fetch size of 1 fits mapSingle, which stops at the first result. startRowIndex and
            // maximumRows play no part on this path but are still reset.
            statement.setFetchSize(1);

            return mapSingle(statement.executeQuery(), mapper);
        } catch (SQLException ex) {
            throw new DbException(ex);
        } finally {
            reset();
        }
    }

    @Override
    public int update(final String sql) {
        Validators.notBlank(sql, "sql");

        ImmutablePair<String, List<Parameter>> pair = prepareSQL(sql);
        logSql(pair.left, pair.right);
        try (PreparedStatement statement = prepareStatement(pair.left, pair.right)) {
            int ret = statement.executeUpdate();
            transaction.setDirty();

            // lastRowId is overwritten on every update. It becomes null when autoKey is empty or
            // when no key comes back.
            lastRowId = autoKey.isEmpty() ? null : getGeneratedKey(statement, autoKey);
            return ret;
        } catch (SQLException ex) {
            throw new DbException(ex);
        } finally {
            // 这里只清除参数，不重置startRowIndex和maximumRows。
            parameters.clear();
        }
    }

    @Override
    public <T> List<T> queryProc(final String procedure, final Mapper<T> mapper) {
        Validators.notBlank(procedure, "procedure");
        Validators.notNull(mapper, "mapper");

        // true marks that a result set is expected; the base prepareProc builds the same call text
        // either way, but an override may use it.
        ImmutablePair<String, List<Parameter>> pair = prepareProc(procedure, true);
        logSql(pair.left, pair.right);
        try (CallableStatement statement = prepareCall(pair.left, pair.right)) {
            statement.execute();
            transaction.setDirty();

            // Out values are copied onto the same Parameter objects the caller added, before the
            // result set is read, so callers holding those objects can read them after the call
            // even though the session list is cleared.
            retrieveOutParameters(statement, pair.getRight());
            return map(getProcResultSet(statement), mapper);
        } catch (SQLException ex) {
            throw new DbException(ex);
        } finally {
            reset();
        }
    }

    @Override
    public <T> Optional<T> querySingleProc(final String procedure, final Mapper<T> mapper) {
        Validators.notBlank(procedure, "procedure");
        Validators.notNull(mapper, "mapper");

        ImmutablePair<String, List<Parameter>> pair = prepareProc(procedure, true);
        logSql(pair.left, pair.right);
        try (CallableStatement statement = prepareCall(pair.left, pair.right)) {
            statement.execute();
            transaction.setDirty();

            retrieveOutParameters(statement, pair.getRight());
            return mapSingle(getProcResultSet(statement), mapper);
        } catch (SQLException ex) {
            throw new DbException(ex);
        } finally {
            reset();
        }
    }

    @Override
    public int updateProc(final String procedure) {
        Validators.notBlank(procedure, "procedure");

        ImmutablePair<String, List<Parameter>> pair = prepareProc(procedure, false);
        logSql(pair.left, pair.right);
        try (CallableStatement statement = prepareCall(pair.left, pair.right)) {
            statement.execute();
            transaction.setDirty();

            retrieveOutParameters(statement, pair.getRight());
            // Per JDBC, getUpdateCount gives -1 when the current result is a result set or no
            // results remain.
            return statement.getUpdateCount();
        } catch (SQLException ex) {
            throw new DbException(ex);
        } finally {
            parameters.clear();
        }
    }

    @Override
    public final Object getLastRowId() {
        return lastRowId;
    }

    /**
     * 取得存储过程中返回的{@link ResultSet}。
     * <p>
     * 没有直接返回的结果集时，取第一个参数的值作为结果集。
     * </p>
     *
     * @param statement {@link CallableStatement}。
     * @return 存储过程中返回的{@link ResultSet}。
     * @throws SQLException 数据库操作错误。
     */
    protected ResultSet getProcResultSet(CallableStatement statement) throws SQLException {
        // If the procedure returned no result set, parameter 1 is expected to be a cursor out
        // parameter. A null from getObject passes through, and map then returns an empty list.
        ResultSet resultSet = statement.getResultSet();
        if (resultSet == null) {
            resultSet = (ResultSet) statement.getObject(1);
        }
        return resultSet;
    }

    /**
     * 根据已有的记录数量判断是否需要继续读取。
     *
     * @param rows 已有的记录数量。
     * @return 需要继续读取时返回{@code true}。
     */
    private boolean needMoreData(int rows) {
        // Zero maximumRows means no limit. With maximumRows 10, counts 0 through 9 continue
        // reading and 10 stops.
        return rows < maximumRows || maximumRows == 0;
    }

    // 映射查询的结果集。

    /**
     * 把{@link ResultSet}中的结果映射到类型{@code T}的列表。
     *
     * @param resultSet {@link ResultSet}。
     * @param mapper    {@link Mapper}实例。
     * @param <T>       返回列表的元素类型。
     * @return {@code T}类型的列表。
     * @throws SQLException 数据库操作错误。
     */
    private <T> List<T> map(final ResultSet resultSet, final Mapper<T> mapper) throws SQLException {
        // InnerDbRow is already on the first row when created. The first loop skips startRowIndex
        // results, counting only rows where the mapper reports a new result. With a mapper that
        // builds one result from several rows, whole results are skipped rather than raw rows.
        Validators.notNull(mapper, "mapper");
        if (resultSet != null) {
            final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
            final List<T> resultList = new ArrayList<>();
            int i = 0;
            DbRow row = new InnerDbRow(resultSet, resultSetMetaData);
            while (row.hasData() && i < startRowIndex) {
                if (mapper.canGetNewResult(row)) {
                    i++;
                }
                row.next();
            }
            i = 0;
            // Collects results while under the limit. A row that does not start a new result is
            // still passed to execute, but its return value is discarded. For example, with one
            // result per row over 10 rows, startRowIndex 2 and maximumRows 3, rows 1 and 2 are
            // skipped and rows 3 to 5 are returned.
            while (row.hasData() && needMoreData(i)) {
                if (mapper.canGetNewResult(row)) {
                    resultList.add(mapper.execute(row));
                    i++;
                } else {
                    mapper.execute(row);
                }
                row.next();
            }
            // After the cursor runs out, the mapper is asked once more about the exhausted row.
            // One further result is added if the mapper reports one and the limit still allows it.
            if (mapper.canGetNewResult(row) && needMoreData(i)) {
                resultList.add(mapper.execute(row));
            }

            return resultList;
        }

        return Collections.emptyList();
    }

    /**
     * Returns the first result the mapper starts, passing earlier rows to execute without keeping
     * what it returns. After the rows run out it asks the mapper once more, as map does. A null
     * from execute becomes an empty Optional.
     */
    private <T> Optional<T> mapSingle(final ResultSet resultSet, final Mapper<T> mapper) throws SQLException {
        Validators.notNull(mapper, "mapper");
        if (resultSet != null) {
            final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
            DbRow row = new InnerDbRow(resultSet, resultSetMetaData);
            while (row.hasData()) {
                if (mapper.canGetNewResult(row)) {
                    return Optional.ofNullable(mapper.execute(row));
                }
                mapper.execute(row);
                row.next();
            }
            if (mapper.canGetNewResult(row)) {
                return Optional.ofNullable(mapper.execute(row));
            }
            return Optional.empty();
        }

        return Optional.empty();
    }

    /**
     * fetchSize and autoKey are left untouched; only the per-call paging and the parameter list
     * are cleared.
     */
    private void reset() {
        startRowIndex = 0;
        maximumRows = 0;
        parameters.clear();
    }

    // 根据SQL语句预处理参数。

    /**
     * 根据指定的SQL语句，预处理参数。
     *
     * @param sql SQL语句。
     * @return SQL语句和对应的参数构成的{@link ImmutablePair}。
     */
    private ImmutablePair<String, List<Parameter>> prepareSQL(final String sql) {
        Validators.notBlank(sql, "sql");
        final StringBuilder sqlBuilder = new StringBuilder();
        final List<Parameter> pl = new ArrayList<>();

        try {
            // Placeholders are resolved into a fresh builder and list, so the session list is read
            // but not changed here. A name that appears twice puts the same Parameter into the
            // result list twice.
            prepareSQL(sql, sqlBuilder, pl);
        } catch (RuntimeException ex) {
            // Parameters are cleared when the statement cannot be prepared, as when it runs.
            parameters.clear();
            throw ex;
        }

        return ImmutablePair.of(sqlBuilder.toString(), pl);
    }

    private ImmutablePair<String, List<Parameter>> prepareProc(final String procedure, boolean hasResult) {
        Validators.notBlank(procedure, "procedure");
        final StringBuilder sqlBuilder = new StringBuilder();
        final List<Parameter> plist = new ArrayList<>();

        // Subclasses may override the hook to build other call text; the list it fills is bound by
        // position in prepareCall.
        prepareProc(procedure, sqlBuilder, hasResult, plist);

        return ImmutablePair.of(sqlBuilder.toString(), plist);
    }

    protected void prepareSQL(String sql, StringBuilder sqlBuilder, List<? super Parameter> pl) {
        // The pattern matches #name# or $name$, where the name starts with a letter or underscore.
        // Text between matches is copied unchanged.
        Matcher matcher = PARAMETER_PLACEHOLDER.matcher(sql);
        int pos = 0;
        while (matcher.find()) {
            if (pos < matcher.start()) {
                sqlBuilder.append(sql, pos, matcher.start());
            }
            pos = matcher.end();

            // 将参数内容附加到SQL语句中。
            String g1 = matcher.group(2);
            String g2 = matcher.group(4);
            if (g1 != null && !g1.isEmpty()) {
                // #name# becomes a bind marker and its Parameter is appended, so the binding order
                // follows the order of appearance. For example, "a = #x# and b = #y# or c = #x#"
                // yields "a = ? and b = ? or c = ?" with parameters x, y, x.
                sqlBuilder.append("?");
                Parameter parameter = getParameterByName(g1, parameters);
                if (parameter != null) {
                    pl.add(parameter);
                } else {
                    throw new DbException("unknown parameter \"" + g1 + "\"");
                }
            } else if (g2 != null && !g2.isEmpty()) {
                Parameter parameter = getParameterByName(g2, parameters);
                if (parameter != null) {
                    // $name$ splices the parameter's value into the SQL text as a string. That
                    // value is not bound and is not added to pl.
                    sqlBuilder.append(parameter.getValue());
                } else {
                    throw new DbException("unknown parameter \"" + g2 + "\"");
                }
            } else {
                assert false : String.format("matcher: \"%s\" <--> \"%s\".", sql, matcher.group());
            }
        }
        // Appends whatever follows the last match, or the whole text when nothing matched.
        if (pos < sql.length()) {
            sqlBuilder.append(sql.substring(pos));
        }
    }

    /**
     * Returns the live list, not a copy, so subclasses see, and can change, the parameters pending
     * for the next execution.
     */
    protected final List<Parameter> getParameters() {
        return parameters;
    }

    protected void prepareProc(String procedure, StringBuilder sqlBuilder, boolean hasResult, List<? super Parameter> pl) {
        // 调用存储过程模板：{call PROCEDURE_NAME(?, ?, ...?)}
        // 存储过程名称转换为大写。
        sqlBuilder.append("{call ");
        sqlBuilder.append(procedure.toUpperCase());

        // 将参数（输入和输出）的占位符附加到SQL语句中。
        sqlBuilder.append("(");
        // Every session parameter is passed by position in insertion order, one marker each. For
        // example, "get_user" with two parameters yields "{call GET_USER(?, ?)}", and with none it
        // yields "{call GET_USER()}".
        pl.addAll(getParameters());
        sqlBuilder.append(StringUtils.repeat("?", ", ", pl.size()));
        sqlBuilder.append(")}");
    }

    private void logSql(String sql, List<? extends Parameter> parameters) {
        Validators.notNull(parameters, "parameters");
        // SLF4J formats the argument only when debug logging is enabled, so the anonymous object
        // builds the parameter dump only in that case.
        logger.debug("execute sql: {}", new Object() {
            @Override
            public String toString() {
                StringBuilder s = new StringBuilder();
                s.append("\n").append("text: ").append(sql);
                for (int i = 0; i < parameters.size(); i++) {
                    s.append("\n").append("parameter: ").append(i + 1).append(parameters.get(i));
                }

                return s.toString();
            }
        });
    }

    /**
     * 向{@link PreparedStatement}中指定的索引位置添加一个参数。
     *
     * @param statement {@link PreparedStatement}。
     * @param index     索引位置。
     * @param parameter 参数值。
     * @throws SQLException 数据库操作错误。
     */
    protected void addParameter(PreparedStatement statement, int index, Parameter parameter) throws SQLException {
        Validators.notNull(statement, "statement");
        Validators.greaterThanOrEqual(index, "index", 1);
        Validators.notNull(parameter, "parameter");

        Object value = parameter.getValue();
        ParameterType pType = parameter.getParameterType();
        int sqlType = toSqlType(pType);
        Set<ParameterDirection> pDir = parameter.getDirections();

        // OUT parameters are registered with the mapped SQL type. On a plain PreparedStatement
        // they are skipped with a warning and their position is left unbound. A pure OUT parameter
        // stops after registration, while an IN-OUT parameter goes on to bind its input value.
        if (pDir.contains(ParameterDirection.OUT)) {
            if (!(statement instanceof CallableStatement)) {
                logger.warn("statement does not support out parameter[{}]", index);
                return;
            }

            ((CallableStatement) statement).registerOutParameter(index, sqlType);

            if (!pDir.contains(ParameterDirection.IN)) {
                return;
            }
        }

        if (value == null) {
            // A null value is bound as SQL NULL of the mapped type, whatever the ParameterType.
            statement.setNull(index, sqlType);
        } else {
            switch (pType) {
                case STRING:
                    statement.setString(index, value.toString());
                    break;
                case INTEGER:
                    statement.setLong(index, ((Number) value).longValue());
                    break;
                case DECIMAL:
                    statement.setBigDecimal(index, (BigDecimal) value);
                    break;
                case DATETIME:
                case START_DATE:
                case START_MONTH:
                case START_YEAR:
                case END_DATE:
                case END_MONTH:
                case END_YEAR:
                    // Every date-like type is bound as a timestamp of the same instant, and the
                    // value must be a java.util.Date.
                    statement.setTimestamp(index, new Timestamp(((Date) value).getTime()));
                    break;
                case DOUBLE:
                    statement.setDouble(index, ((Number) value).doubleValue());
                    break;
                case BOOLEAN:
                    // Booleans are sent as 1 or 0, matching the BIGINT type from toSqlType and the
                    // nonzero test in retrieveOutParameters.
                    statement.setBigDecimal(index, ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO);
                    break;
                case BINARY:
                    statement.setBlob(index, new ByteArrayInputStream((byte[]) parameter.getValue()));
                    break;
                case RESULT_SET:
                    // A RESULT_SET parameter has no input value to send.
                    break;
                default:
                    throw new IllegalArgumentException("illegal parameter type: " + pType);
            }
        }
    }

    /**
     * 将{@link ParameterType}转换成相应的sql类型。
     *
     * @param pType {@link ParameterType}。
     * @return 相应的sql类型值。
     * @throws IllegalArgumentException pType无效时。
     */
    int toSqlType(ParameterType pType) {
        // Gives one JDBC type per ParameterType, used both to register out parameters and to bind
        // nulls. BOOLEAN maps to BIGINT because booleans travel as numbers.
        switch (pType) {
            case STRING:
                return Types.VARCHAR;
            case INTEGER:
                return Types.BIGINT;
            case DECIMAL:
                return Types.DECIMAL;
            case DATETIME:
            case START_DATE:
            case START_MONTH:
            case START_YEAR:
            case END_DATE:
            case END_MONTH:
            case END_YEAR:
                return Types.TIMESTAMP;
            case DOUBLE:
                return Types.DOUBLE;
            case BOOLEAN:
                return Types.BIGINT;
            case BINARY:
                return Types.BLOB;
            case RESULT_SET:
                return Types.REF_CURSOR;
            default:
                throw new IllegalArgumentException("invalid argument \"pType\": " + pType);
        }
    }

    /**
     * 封装一行记录的部分内容。
     *
     * @see DbRow Session
     */
    private static final class InnerDbRow implements DbRow {

        /**
         * 保存结果的{@link ResultSet}。
         */
        private final ResultSet rs;
        /**
         * 根据已有的{@link ResultSet#getMetaData()}保存的{@link ResultSetMetaData}。
         */
        private final ResultSetMetaData resultSetMetaData;
        /**
         * 根据初始化时的{@link ResultSet}取得的列数。
         */
        private final int columnCount;
        /**
         * Holds the result of the latest rs.next(); it stays true while the cursor is on a valid
         * row.
         */
        private boolean lastNextResult;

        InnerDbRow(ResultSet resultSet, ResultSetMetaData resultSetMetaData) {
            Validators.notNull(resultSet, "resultSet");
            Validators.notNull(resultSetMetaData, "resultSetMetaData");
            this.rs = resultSet;
            this.resultSetMetaData = resultSetMetaData;
            try {
                // The constructor moves to the first row, so hasData is meaningful at once and
                // callers read the current row before calling next.
                this.lastNextResult = resultSet.next();
                this.columnCount = this.resultSetMetaData.getColumnCount();
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public String getString(int index) {
            // Indexes are zero-based and shifted by one for JDBC. An index past the last column
            // returns null instead of failing, and CLOB columns are read in full through
            // clobToString.
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                if (resultSetMetaData.getColumnType(index + 1) == Types.CLOB) {
                    Clob clob = rs.getClob(index + 1);
                    return rs.wasNull() ? null : clobToString(clob);
                } else {
                    String str = rs.getString(index + 1);
                    return rs.wasNull() ? null : str;
                }
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Integer getInteger(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                // wasNull separates SQL NULL from a stored zero, returning null in that case;
                // getLong, getDouble and getBoolean below work the same way.
                int i = rs.getInt(index + 1);
                return !rs.wasNull() ? i : null;
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Long getLong(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                long l = rs.getLong(index + 1);
                return !rs.wasNull() ? l : null;
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public BigDecimal getDecimal(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                // No wasNull check is needed, since per JDBC getBigDecimal already returns null
                // for SQL NULL.
                return rs.getBigDecimal(index + 1);
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Double getDouble(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                double d = rs.getDouble(index + 1);
                return !rs.wasNull() ? d : null;
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Date getDate(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                // The timestamp becomes a plain Date with the same millisecond value.
                Timestamp timestamp = rs.getTimestamp(index + 1);
                return !rs.wasNull() ? new Date(timestamp.getTime()) : null;
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Boolean getBoolean(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                boolean b = rs.getBoolean(index + 1);
                return !rs.wasNull() ? b : null;
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public byte[] getBinary(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                // Per JDBC, getBytes returns null for SQL NULL, so no extra check is made.
                return rs.getBytes(index + 1);
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public Object getObject(int index) {
            Validators.validIndex(index, "index");
            if (index >= columnCount) {
                return null;
            }
            try {
                return rs.getObject(index + 1);
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }

        @Override
        public int length() {
            // The column count is fixed when the row is created and does not change as the cursor
            // moves.
            return columnCount;
        }

        @Override
        public boolean hasData() {
            return lastNextResult;
        }

        @Override
        public void next() {
            try {
                // Advances the cursor and records whether a row remains; after the last row,
                // hasData returns false.
                lastNextResult = rs.next();
            } catch (SQLException ex) {
                throw new DbException(ex);
            }
        }
    }
}
