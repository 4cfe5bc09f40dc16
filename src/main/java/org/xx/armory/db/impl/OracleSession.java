package org.xx.armory.db.impl;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.EnumSet;
import java.util.List;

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
 * An implements of {@link org.xx.armory.db.Session} based on <strong>JDBC</strong>, with Oracle specific functions.<br>
 * <p>
 * This implements is based on Oracle. To improve performance, each instance of
 * <u>OracleSession</u> should be used by only one thread.
 */
public final class OracleSession
    extends AbstractSession {

    /**
     * Oracle's driver-specific type code for a cursor out-parameter, used instead of the standard
     * REF_CURSOR code.
     */
    private static final int ORACLE_SYS_CURSOR = -10;
    private final Logger logger = LoggerFactory.getLogger(OracleSession.class);

    /**
     * Creates an {@linkplain org.xx.armory.db.Session session} instance.<br>
     *
     * @param transaction
     *     The transaction to use for both query, command and series DML actions. Must not be {@code null}.
     */
    public OracleSession(Transaction transaction) {
        super(transaction);
    }

    // ----------------------------------------------------------------
    // 覆盖基类的方法
    // ----------------------------------------------------------------

    @Override
    protected void prepareProc(String procedure, StringBuilder sqlBuilder, boolean hasResult,
        List<? super Parameter> parameters) {
        // The result cursor is inserted at position 0, so it binds to the first placeholder. User
        // parameters shift one place to the right.
        if (hasResult) {
            parameters.add(0,
                new SimpleParameter("_", ParameterType.RESULT_SET, EnumSet.of(ParameterDirection.OUT), MatchType.EXACT,
                    null));
        }
        super.prepareProc(procedure, sqlBuilder, hasResult, parameters);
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

        // 游标类型的参数需注册为Oracle的游标输出参数
        if (sqlType == Types.REF_CURSOR) {
            // Only callable statements can register out-parameters. A plain prepared statement
            // logs a warning and leaves the cursor slot unbound.
            if (statement instanceof CallableStatement) {
                try {
                    ((CallableStatement)statement).registerOutParameter(index, ORACLE_SYS_CURSOR);
                } catch (SQLException ex) {
                    throw new DbException(ex);
                }
            } else {
                this.logger.warn("statement does not support out parameter[{}]", index);
            }
        } else //
            super.addParameter(statement, index, parameter);
    }

}
