/*
 * Produces Oracle sessions tied to the current transaction of the factory's transaction manager,
 * and can fork a new Oracle factory with the same data source.
 */
package org.xx.armory.db.impl;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;

public class OracleSessionFactory
    extends AbstractSessionFactory {

    /** Creates a session factory.<br> */
    public OracleSessionFactory() {
        super();
    }

    // ----------------------------------------------------------------
    // 重写基类方法
    // ----------------------------------------------------------------

    @Override
    public Session newSession() {
        // current() may create a new transaction if the cached one is closed, so each call can
        // bind to a different transaction.
        final OracleSession session = new OracleSession(getTransactionManager().current());
        try {
            session.initialize();
        } catch (final Exception ex) {
            // A failed initialize() becomes an unchecked DbException.
            throw new DbException("cannot initialize session", ex);
        }
        return session;
    }

    // ----------------------------------------------------------------
    // 重写基类方法
    // ----------------------------------------------------------------

    @Override
    public SessionFactory fork() {
        final OracleSessionFactory other = new OracleSessionFactory();
        // Only the data source is copied; the fork's own manager gets it when the fork's
        // initialize() runs.
        forkTo(other);
        return other;
    }

    @Override
    protected void forkTo(SessionFactory other) {
        Validators.notNull(other, "other");
        super.forkTo(other);
    }

}
