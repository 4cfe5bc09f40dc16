package org.xx.armory.docs;

import java.util.ArrayList;

/**
 * A document: an ordered list of blocks.
 */
public class Document extends ArrayList<Block> {
  /**
   * Declared because ArrayList is Serializable.
   */
  private static final long serialVersionUID = 1L;
}
