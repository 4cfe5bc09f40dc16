package org.xx.armory.docs;

/**
 * Marks an element that stands in a {@link Document}.
 */
public interface Block {
}
