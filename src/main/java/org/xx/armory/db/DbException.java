package org.xx.armory.db;

/**
 * Thrown when a database operation fails.
 */
public class DbException extends RuntimeException {
    /**
     * Kept fixed so serialized instances stay readable across compatible changes of the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs with a message.
     *
     * @param message the message.
     */
    public DbException(String message) {
        // As a RuntimeException it needs no throws clause at the call sites.
        super(message);
    }

    /**
     * Constructs with the cause.
     *
     * @param cause the cause.
     */
    public DbException(Throwable cause) {
        // The message becomes the cause's toString, so the cause's text still shows.
        super(cause);
    }

    /**
     * Constructs with a message and the cause.
     *
     * @param message the message.
     * @param cause   the cause.
     */
    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
