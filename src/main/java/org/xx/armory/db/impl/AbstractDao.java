package org.xx.armory.db.impl;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.Dao;
import org.xx.armory.db.SessionFactory;

/**
 * The basic class should extend by all DAOs.
 */
public abstract class AbstractDao
    implements Dao {

    private SessionFactory sessionFactory;
    private Object lastRowId;

    /** Creates a concrete Dao.<br> */
    protected AbstractDao() {
        super();
    }

    // ----------------------------------------------------------------
    // 属性、变量管理
    // ----------------------------------------------------------------

    @Override
    public final SessionFactory getSessionFactory() {
        return this.sessionFactory;
    }

    @Override
    public final void setSessionFactory(SessionFactory sessionFactory) {
        // 这是必须的，即当sessionFactory为null时，抛出异常
        this.sessionFactory = Validators.notNull(sessionFactory, "sessionFactory");
    }

    public final Object getLastRowId() {
        return this.lastRowId;
    }

    protected final void setLastRowId(Object lastRowId) {
        this.lastRowId = lastRowId;
    }

    /**
     * Falls back to 0 when the id is null, not numeric text, or of any other type. For example,
     * "42" gives 42 and "abc" gives 0.
     */
    public final long getLastRowLongId() {
        if (this.lastRowId instanceof Number) {
            return ((Number)this.lastRowId).longValue();
        } else if (this.lastRowId instanceof String) {
            try {
                return Long.parseLong((String)this.lastRowId); // 为读取的方便，这里即使数值有异常也不抛出异常
            } catch (final NumberFormatException ex) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * A null id becomes "". Any other value is rendered with String.valueOf, so a Long 7 gives
     * "7".
     */
    public final String getLastRowStringId() {
        return (this.lastRowId == null) ? "" : String.valueOf(this.lastRowId);
    }

    // ----------------------------------------------------------------
    // 用于检查和断言的管理方法
    // ----------------------------------------------------------------

    protected final void checkState() {
        // Callers invoke this before using the factory, so a DAO without an injected factory fails
        // fast here.
        if (getSessionFactory() == null) {
            throw new IllegalStateException("this.sessionFactory is not set");
        }
    }

    /**
     * Joins the given field names into a string that can be used directly in DML statements.
     *
     * @param fieldNames
     *     An array contains field names, should not be {@code null}.
     * @return A string contains the joined field names.
     */
    protected final String joinFieldNames(String[] fieldNames) {
        Validators.notNull(fieldNames, "fieldNames");
        // Each name is trimmed and double-quoted so it is used as a quoted identifier. For
        // example, {" id", "name "} gives "id","name". An empty array gives an empty string, and a
        // null element throws NullPointerException.
        return Arrays.stream(fieldNames).map(fieldName -> '"' + fieldName.trim() + '"').collect(Collectors.joining(","));
    }

}
