package org.xx.armory.commons;

/**
 * An object that is initialized before use and disposed after.
 */
public interface LifeCycle {
    /**
     * Initializes this object.
     *
     * @throws Exception
     *     the object cannot be initialized.
     */
    void initialize() throws Exception;

    /**
     * Disposes this object.
     *
     * @throws Exception
     *     the object cannot be disposed.
     */
    void dispose() throws Exception;
}
