package org.xx.armory.db;

/**
 * A data access object.
 */
public interface Dao {
    /**
     * Gets the session factory.
     *
     * @return the session factory.
     */
    SessionFactory getSessionFactory();

    /**
     * Sets the session factory.
     *
     * @param sessionFactory the session factory.
     */
    void setSessionFactory(SessionFactory sessionFactory);
}
