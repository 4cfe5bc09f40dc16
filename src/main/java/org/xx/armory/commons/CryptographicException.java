package org.xx.armory.commons;

/**
 * Thrown when a cryptographic operation fails.
 */
public class CryptographicException extends RuntimeException {
    /**
     * Kept fixed so serialized instances stay readable across compatible changes of the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs with the cause.
     *
     * @param cause
     *     the cause.
     */
    public CryptographicException(final Throwable cause) {
        super(cause);
    }
}
