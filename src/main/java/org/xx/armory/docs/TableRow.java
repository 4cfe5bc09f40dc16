package org.xx.armory.docs;

import java.util.ArrayList;

/**
 * A table row: an ordered list of cells.
 */
public class TableRow extends ArrayList<TableCell> {
  /**
   * ArrayList is Serializable, so this subclass pins its own stream version.
   */
  private static final long serialVersionUID = 1L;
}
