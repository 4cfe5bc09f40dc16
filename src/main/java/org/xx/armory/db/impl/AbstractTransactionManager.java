package org.xx.armory.db.impl;

import javax.sql.DataSource;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.TransactionProperties;

/**
 * Basic class to create a transaction manager.<br>
 */
public abstract class AbstractTransactionManager
    implements TransactionManager {

    private DataSource dataSource;

    /** Creates an {@linkplain TransactionManager transaction manager}.<br> */
    protected AbstractTransactionManager() {
        super();
    }

    // ----------------------------------------------------------------
    // override interface methods
    // ----------------------------------------------------------------

    @Override
    public final synchronized DataSource getDataSource() {
        return this.dataSource;
    }

    @Override
    public final synchronized void setDataSource(DataSource dataSource) {
        this.dataSource = Validators.notNull(dataSource, "dataSource");
    }

    /**
     * Called after {@link #setProperties(TransactionProperties)}, replaces old properties into new properties success.
     * If cached transaction need be adjusting since properties has changed, override this method.<br>
     *
     * @param oldProperties Old properties before invoke {@link #setProperties(TransactionProperties)}.
     * @param newProperties New properties after invoke {@link #setProperties(TransactionProperties)}.
     */
    protected void transactionPropertiesChanged(TransactionProperties oldProperties,
        TransactionProperties newProperties) {
        // do nothing;
    }

}
