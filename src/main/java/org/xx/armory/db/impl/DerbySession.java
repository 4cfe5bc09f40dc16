package org.xx.armory.db.impl;

import org.xx.armory.db.Transaction;

/**
 * An implements of {@link org.xx.armory.db.Session} based on <strong>JDBC</strong>, for Apache Derby.<br>
 * <p>
 * The statements and the procedure calls of the base class fit Apache Derby as they are. To improve performance, each
 * instance of <u>DerbySession</u> should be used by only one thread.
 */
public final class DerbySession
    extends AbstractSession {

    /**
     * Creates an {@linkplain org.xx.armory.db.Session session} instance.<br>
     *
     * @param transaction
     *     The transaction to use for both query, command and series DML actions. Must not be {@code null}.
     */
    public DerbySession(Transaction transaction) {
        // Passes the transaction on unchanged; all statements and calls come from the base class,
        // which this class does not override.
        super(transaction);
    }

}
