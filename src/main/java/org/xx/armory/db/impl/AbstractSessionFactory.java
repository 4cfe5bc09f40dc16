/*
 * Keeps the data source and transaction manager for the database-specific session factories and
 * ties a self-created manager to the factory's life cycle: initialize() gives it the data source
 * and dispose() closes it, while a manager set from outside is left to its owner. forkTo() copies
 * only the data source into another factory.
 */
package org.xx.armory.db.impl;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.TransactionManager;

/**
 * 本类被设计为不支持多次初始化、或者有实例在使用时的配置变更.
 */
public abstract class AbstractSessionFactory
    extends AbstractLifeCycle
    implements SessionFactory {

    private final Logger logger = LoggerFactory.getLogger(SessionFactory.class);
    private DataSource dataSource;
    /**
     * Defaults to a self-created manager, so a factory works without one being set.
     */
    private TransactionManager transactionManager = new LocalTransactionManager();
    private boolean externalTransactionManager = false;

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        this.assertNotInitialized(); // 执行中禁止更改数据源
        this.dataSource = Validators.notNull(dataSource, "dataSource");
    }

    @Override
    public final TransactionManager getTransactionManager() {
        return transactionManager;
    }

    @Override
    public final void setTransactionManager(TransactionManager transactionManager) {
        this.assertNotInitialized(); // 执行中禁止更改事务管理器
        Validators.notNull(transactionManager, "transactionManager");
        // Setting the same instance again is no replacement: the flag stays false, so the factory
        // still feeds that manager its data source and closes it on dispose.
        if (this.transactionManager != transactionManager) {
            this.transactionManager = transactionManager;
            this.externalTransactionManager = true;
        }
    }

    @Override
    public void initialize()
        throws Exception {
        super.initialize();

        // 初始化时，为内部创建的transactionManager设置dataSource
        if (!externalTransactionManager) {
            transactionManager.setDataSource(dataSource);
        }
    }

    @Override
    public void dispose()
        throws Exception {
        super.dispose();

        // 销毁时，关闭内部创建的transactionManager
        if (!externalTransactionManager && (transactionManager instanceof AutoCloseable)) {
            ((AutoCloseable)transactionManager).close();
        }
    }

    /**
     * Copies the data source only; the other factory keeps its own transaction manager.
     */
    protected void forkTo(SessionFactory other) {
        other.setDataSource(dataSource);
    }

}
