package org.xx.armory.docs;

import org.xx.armory.commons.Immutable;

/**
 * The size of an element.
 */
@Immutable
public final class ElementSize {
  private final ElementSizeType type;
  private final float value;

  /**
   * @param type the kind of size.
   * @param value the size.
   */
  public ElementSize(ElementSizeType type, float value) {
    // Neither argument is checked. getSize gives AUTO sizes a value of 0.
    this.type = type;
    this.value = value;
  }

  /**
   * @return the kind of size.
   */
  public ElementSizeType getType() {
    return type;
  }

  /**
   * @return the size.
   */
  public float getValue() {
    return value;
  }

  /**
   * The kinds of size.
   */
  public enum ElementSizeType {
    /**
     * Not set: the element takes its own size.
     */
    AUTO,
    /**
     * In pixels.
     */
    PIXEL
  }
}
