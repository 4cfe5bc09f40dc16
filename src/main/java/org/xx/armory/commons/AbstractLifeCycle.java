package org.xx.armory.commons;

/**
 * Basic {@link LifeCycle} that remembers whether it has been initialized.
 */
public abstract class AbstractLifeCycle implements LifeCycle {
    /**
     * Volatile, so a change made on one thread is seen by the others.
     */
    private volatile boolean initialized;

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException
     *     this object has been initialized already.
     */
    @Override
    public void initialize() throws Exception {
        // Checked before setting, so a second call throws until dispose clears the flag.
        assertNotInitialized();
        this.initialized = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() throws Exception {
        // Clearing the flag lets the object be initialized again.
        this.initialized = false;
    }

    /**
     * Asserts that this object has not been initialized.
     *
     * @throws IllegalStateException
     *     this object has been initialized.
     */
    protected void assertNotInitialized() {
        if (this.initialized) {
            throw new IllegalStateException(this + " has been initialized");
        }
    }
}
