package org.xx.armory.docs;

import java.util.ArrayList;

/**
 * A table cell: an ordered list of paragraphs.
 */
public class TableCell extends ArrayList<Paragraph> {
  private static final long serialVersionUID = 1L;
  private final int width;
  private final int colSpan;
  private final int rowSpan;

  /**
   * @param width the relative width of the column, read from the cells of a table's first row.
   * @param colSpan the number of columns the cell spans.
   * @param rowSpan the number of rows the cell spans.
   */
  public TableCell(int width, int colSpan, int rowSpan) {
    // No value is checked, so zero or negative widths and spans are kept. Only the widths of the
    // first row's cells set the column widths.
    this.width = width;
    this.colSpan = colSpan;
    this.rowSpan = rowSpan;
  }

  /**
   * @return the relative width.
   */
  public int getWidth() {
    return width;
  }

  /**
   * @return the number of columns the cell spans.
   */
  public int getColSpan() {
    return colSpan;
  }

  /**
   * @return the number of rows the cell spans.
   */
  public int getRowSpan() {
    return rowSpan;
  }
}
