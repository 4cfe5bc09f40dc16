package org.xx.armory.docs;

/**
 * A page break.
 */
public class PageBreaker implements Block {
}
