package org.xx.armory.db;

import javax.sql.DataSource;

import org.xx.armory.commons.LifeCycle;

/**
 * Creates sessions.
 */
public interface SessionFactory extends LifeCycle {
    /**
     * Gets the data source.
     *
     * @return the data source.
     */
    DataSource getDataSource();

    /**
     * Sets the data source.
     *
     * @param dataSource the data source.
     */
    void setDataSource(DataSource dataSource);

    /**
     * Gets the transaction manager.
     *
     * @return the transaction manager.
     */
    TransactionManager getTransactionManager();

    /**
     * Sets the transaction manager.
     *
     * @param transactionManager the transaction manager.
     */
    void setTransactionManager(TransactionManager transactionManager);

    /**
     * Creates an initialized session in the current transaction.
     *
     * @return the session.
     */
    Session newSession();

    /**
     * Creates an uninitialized factory of the same kind on the same data source.
     *
     * @return the new factory.
     */
    SessionFactory fork();
}
