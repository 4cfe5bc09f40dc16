package org.xx.armory.db.impl;

import javax.sql.DataSource;

import org.xx.armory.db.Transaction;
import org.xx.armory.db.TransactionProperties;

/**
 * An implements of {@linkplain org.xx.armory.db.Transaction transaction} that can shared by multiple users.<br>
 */
public class SharableTransaction
    extends AbstractTransaction
    implements Transaction {

    /** Creates a transaction.<br> */
    public SharableTransaction(DataSource dataSource, TransactionProperties properties) {
        // Uses the base set semantics, so any number of distinct users may enroll at once.
        super(dataSource, properties);
    }

}
