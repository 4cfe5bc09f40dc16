package org.xx.armory.db.impl;

import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.db.Transaction;
import org.xx.armory.db.TransactionProperties;

/**
 * An implements of {@linkplain org.xx.armory.db.Transaction transaction} that used only by one user. Allows at most
 * one enrolled user at a time.
 */
public class MonopolyTransaction
    extends AbstractTransaction
    implements Transaction {

    private final Logger logger = LoggerFactory.getLogger(MonopolyTransaction.class);

    /** Creates a transaction.<br> */
    public MonopolyTransaction(DataSource dataSource, TransactionProperties properties) {
        super(dataSource, properties);
    }

    // ================================================================
    // maintain users behaviors
    // ================================================================

    @Override
    protected boolean doEnroll(Set<Object> users, Object user) {
        // 在doEnroll()的开始，要求已加锁
        if (users.size() > 0) {
            throw new IllegalStateException("user " + users.iterator().next() + " already exists");
        }

        return super.doEnroll(users, user);
    }

    @Override
    protected boolean doRevoke(Set<Object> users, Object user) {
        // Revoking the sole user empties the set. Revoking anyone else is a no-op that returns
        // false.
        if (users.contains(user)) {
            users.clear();
            return true;
        }
        return false;
    }

}
