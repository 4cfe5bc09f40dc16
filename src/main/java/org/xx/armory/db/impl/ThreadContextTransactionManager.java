package org.xx.armory.db.impl;

import java.util.Objects;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Transaction;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.TransactionProperties;

/**
 * <p>
 * A transaction manager which returns the thread context {@link Transaction} object when you ask it to.
 * </p>
 * <p>
 * Thread context transaction is a shared object, so don't call {@link Transaction#close()} for it, as it can
 * be detached by other code and cause others don't work correctly.
 * </p>
 *
 */
public final class ThreadContextTransactionManager extends AbstractTransactionManager
        implements TransactionManager, AutoCloseable {
    /**
     * Each thread starts with its own default properties, so settings from one thread never reach
     * another.
     */
    private final ThreadLocal<TransactionProperties> transactionPropertiesRef = ThreadLocal
            .withInitial(TransactionProperties::new);
    private final ThreadLocal<SharableTransaction> transactionRef = new ThreadLocal<>();

    /**
     * Returns the transaction properties of the current thread.
     *
     * @return transaction properties
     * @see #setProperties(TransactionProperties)
     */
    public final TransactionProperties getProperties() {
        return this.transactionPropertiesRef.get();
    }

    /**
     * {@inheritDoc}
     *
     * @see #getProperties()
     */
    @Override
    public void setProperties(TransactionProperties properties) {
        Validators.notNull(properties, "properties");
        TransactionProperties oldProperties = this.transactionPropertiesRef.get();
        // The change callback fires only when the new properties differ from the current thread's
        // ones.
        if (!Objects.equals(properties, oldProperties)) {
            this.transactionPropertiesRef.set(properties);
            transactionPropertiesChanged(oldProperties, properties);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xx.armory.db.TransactionManager#current()
     */
    @Override
    public Transaction current() throws DbException {
        SharableTransaction transaction = this.transactionRef.get();
        // A fresh transaction is created when none exists or the previous one is no longer active,
        // so a finished transaction is never handed out again.
        if (transaction == null || !transaction.isActive()) {
            try {
                this.transactionRef.set(new SharableTransaction(getDataSource(), getProperties()));
            }
            catch (Exception ex) {
                // Creation failures are rethrown unchecked, not as DbException.
                throw new IllegalStateException("cannot create thread context transaction", ex);
            }
        }
        return this.transactionRef.get();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    public void close() throws Exception {
        SharableTransaction transaction = this.transactionRef.get();
        // The reference is removed before closing, so the thread is cleared even if close throws.
        this.transactionRef.remove();
        if (transaction != null && transaction.isActive()) {
            transaction.close();
        }
    }
}
