package org.xx.armory.db.impl;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Transaction;

/**
 * An implements of {@link org.xx.armory.db.Session} based on <strong>JDBC</strong>, with PostgreSQL specific
 * functions.<br>
 * <p>
 * This implements is based on PostgreSQL. To improve performance, each instance of
 * <u>PostgresqlSession</u> should be used by only one thread.
 */
public final class PostgresqlSession
    extends AbstractSession {

    private final Logger logger = LoggerFactory.getLogger(PostgresqlSession.class);

    /**
     * Creates an {@linkplain org.xx.armory.db.Session session} instance.<br>
     *
     * @param transaction
     *     The transaction to use for both query, command and series DML actions. Must not be {@code null}.
     */
    public PostgresqlSession(Transaction transaction) {
        super(transaction);
    }

    // ----------------------------------------------------------------
    // 覆盖基类的方法
    // ----------------------------------------------------------------

    @Override
    protected void prepareProc(String procedure, StringBuilder sqlBuilder, boolean hasResult,
        List<? super Parameter> parameters) {
        // The base prepareProc is not called. This method builds the whole call escape itself.
        if (hasResult) {
            // PostgreSQL中，如果有Result，则必须将Result写在方法调用前面
            sqlBuilder.append("{? = call ");
            parameters.add(0, new SimpleParameter("_", ParameterType.RESULT_SET, EnumSet.of(ParameterDirection.OUT),
                MatchType.EXACT, null));
        } else {
            // PostgreSQL在没有Result时，不能写{?= call }，所以这里修改
            sqlBuilder.append("{call ");
        }
        // The procedure name is upper-cased, so it resolves in upper case whatever case the caller
        // used.
        sqlBuilder.append(procedure.toUpperCase());
        sqlBuilder.append("(");
        // The list already holds the result slot when there is a result. The real parameters
        // follow it.
        parameters.addAll(getParameters()); // 将真实的参数加入
        // With a result, its own ? already precedes "call", so a result plus 2 parameters gives
        // "{? = call P(?, ?)}". With no result every parameter gets a ?.
        sqlBuilder.append(StringUtils.repeat("?", ", ", parameters.size() - (hasResult ? 1 : 0))); // 有结果参数时，这里要减除
        sqlBuilder.append(")}");
    }

    @Override
    protected void addParameter(PreparedStatement statement, int index, Parameter parameter)
        throws SQLException {
        Validators.notNull(statement, "stmt");
        Validators.greaterThanOrEqual(index, "index", 1);
        Validators.notNull(parameter, "parameter");

        // caching value
        ParameterType pType = parameter.getParameterType();

        // 获取SQL类型值
        final int sqlType = toSqlType(pType);

        // 游标类型的参数需注册为OTHER类型的输出参数
        if (sqlType == Types.REF_CURSOR) {
            // PostgreSQL reports cursors as OTHER, so the out-parameter is registered with that
            // type.
            if (statement instanceof CallableStatement) {
                try {
                    ((CallableStatement)statement).registerOutParameter(index, Types.OTHER);
                } catch (SQLException ex) {
                    throw new DbException(ex);
                }
            } else {
                this.logger.warn("statement does not support out parameter[{}]", index);
            }
        } else if (pType == ParameterType.BINARY && !parameter.getDirections().contains(ParameterDirection.OUT)) {
            // setBlob would send a large-object id; a BYTEA column takes the bytes themselves.
            statement.setBytes(index, (byte[]) parameter.getValue());
        } else //
            super.addParameter(statement, index, parameter);
    }

}
