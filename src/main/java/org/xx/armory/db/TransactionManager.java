package org.xx.armory.db;

import javax.sql.DataSource;

/**
 * Hands out the transaction that a session works in.
 */
public interface TransactionManager {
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
     * Sets the properties of the transactions created from now on.
     *
     * @param properties the properties.
     */
    void setProperties(TransactionProperties properties);

    /**
     * Gets the current transaction, creating it when needed.
     *
     * @return the current transaction.
     * @throws DbException the transaction cannot be created.
     */
    Transaction current() throws DbException;
}
