package org.xx.armory.docs;

import java.util.ArrayList;

/**
 * A paragraph: an ordered list of inline elements.
 */
public class Paragraph extends ArrayList<Inline> implements Block {
  private static final long serialVersionUID = 1L;
  private final String className;

  /**
   * @param className the space-separated style class names, may be blank.
   */
  public Paragraph(String className) {
    // Stored as given without a check, so null is kept.
    this.className = className;
  }

  /**
   * @return the space-separated style class names.
   */
  public String getClassName() {
    return className;
  }
}
