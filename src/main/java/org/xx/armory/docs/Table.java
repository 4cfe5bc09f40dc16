package org.xx.armory.docs;

import java.util.ArrayList;

/**
 * A table: an ordered list of rows.
 */
public class Table extends ArrayList<TableRow> implements Block {
  private static final long serialVersionUID = 1L;
  private final String className;
  private final int columnsCount;

  /**
   * @param className the space-separated style class names, may be blank.
   * @param columnsCount the number of columns; the first row gives their widths.
   */
  public Table(String className, int columnsCount) {
    this.className = className;
    // Stored as given and not checked against the number of cells in any row.
    this.columnsCount = columnsCount;
  }

  /**
   * @return the space-separated style class names.
   */
  public String getClassName() {
    return className;
  }

  /**
   * @return the number of columns.
   */
  public int getColumnsCount() {
    return columnsCount;
  }
}
