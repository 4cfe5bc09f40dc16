package org.xx.armory.commons;

/**
 * An enumeration whose constants have a number value.
 */
public interface ValueEnum {
    /**
     * Gets the number value.
     *
     * @return the value.
     */
    int value();
}
