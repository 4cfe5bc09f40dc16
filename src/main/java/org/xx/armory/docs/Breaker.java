package org.xx.armory.docs;

/**
 * A line break.
 */
public class Breaker implements Inline {
}
