/*
 * Hands out one cached MonopolyTransaction built from the current data source and properties,
 * creating a new one when none is cached or the cached one has been closed. Changing the
 * properties closes an idle cached transaction so the next current() builds one with the new
 * settings, and refuses the change while a user is enrolled. Both references are atomic, so racing
 * threads settle on a single cached transaction.
 */
package org.xx.armory.db.impl;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Transaction;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.TransactionProperties;

/**
 * An implements of {@linkplain org.xx.armory.db.TransactionManager transaction manager} that caches a single
 * {@link MonopolyTransaction}.
 * <br>
 */
public final class LocalTransactionManager
    extends AbstractTransactionManager
    implements TransactionManager, AutoCloseable {

    private final Logger logger = LoggerFactory.getLogger(LocalTransactionManager.class);

    // ----------------------------------------------------------------
    // 属性和变量定义
    // ----------------------------------------------------------------

    private final AtomicReference<TransactionProperties> properties;

    // 缓存的MonopolyTransaction
    private final AtomicReference<MonopolyTransaction> transaction;

    // ================================================================
    // 覆盖基类的方法
    // ================================================================

    /** Creates a {@linkplain org.xx.armory.db.TransactionManager transaction manager}.<br> */
    public LocalTransactionManager() {
        super();

        // 构造必要实例
        this.properties = new AtomicReference<>(new TransactionProperties());
        // Starts empty; the first current() creates the transaction.
        this.transaction = new AtomicReference<>();
    }

    public final TransactionProperties getProperties() {
        return this.properties.get();
    }

    @Override
    public final void setProperties(TransactionProperties properties) {
        Validators.notNull(properties, "properties");

        // 获取oldValue，如果oldValue相同，也不设置
        TransactionProperties oldProperties = this.properties.get();
        // Equal properties are ignored, so setting the same values again closes nothing.
        if (!Objects.equals(oldProperties, properties)) {
            // 设置成功后，transactionPropertiesChanged()
            if (this.properties.compareAndSet(oldProperties, properties)) {
                try {
                    transactionPropertiesChanged(oldProperties, properties);
                } catch (RuntimeException ex) {
                    // A refused change leaves the old properties in place.
                    this.properties.compareAndSet(properties, oldProperties);
                    throw ex;
                }
            }
        }
    }

    /**
     * 获取当前事务。如果缓存的事务不存在或已失效，则创建新的事务.<br>
     */
    @Override
    public Transaction current()
        throws DbException {
        MonopolyTransaction transaction = this.transaction.get();
        // A transaction closed by any path reports isActive() false and is replaced here rather
        // than reused.
        if (transaction == null || !transaction.isActive()) {
            try {
                final MonopolyTransaction newTransaction =
                    new MonopolyTransaction(getDataSource(), getProperties()); // 创建新的事务
                // 替换当前事务
                if (!this.transaction.compareAndSet(transaction, newTransaction)) {
                    // 如果不能设置，则说明和其它线程冲突，关闭新事务
                    newTransaction.close();
                }
            } catch (Exception ex) {
                // Both a failed construction and a failed close of the losing transaction surface
                // as IllegalStateException.
                throw new IllegalStateException("cannot create local transaction", ex);
            }
        }

        // 返回事务
        return this.transaction.get();
    }

    @Override
    protected void transactionPropertiesChanged(TransactionProperties oldProperties,
        TransactionProperties newProperties) {
        final MonopolyTransaction transaction = this.transaction.get();
        if (transaction != null && transaction.isActive()) {
            // 检查事务有没有引用
            if (!transaction.getUsers().isEmpty()) {
                // For example, with one enrolled user this throws, and setProperties() then puts
                // the old properties back, so the caller sees the exception and nothing changes.
                throw new IllegalStateException("transaction is alive and has users");
            }
            // 到这里，就将原来的事务关闭
            try {
                logger.info("active transaction should be closed since properties changed");
                transaction.close(); // 关闭会导致状态变更
            } catch (Exception ex) {
                logger.warn("cannot close transaction", ex);
            } finally {
                // Cleared even when close() fails, so current() builds a new transaction instead
                // of returning the old one.
                this.transaction.compareAndSet(transaction, null);
            }
        }
    }

    @Override
    public void close()
        throws Exception {
        final MonopolyTransaction transaction = this.transaction.get();
        // Only an active transaction is closed; the reference is cleared in finally, while an
        // exception from close() still reaches the caller.
        if (transaction != null && transaction.isActive()) {
            try {
                transaction.close(); // 关闭会导致状态变更
            } finally {
                this.transaction.compareAndSet(transaction, null);
            }
        }
    }

}
