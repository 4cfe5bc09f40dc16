package org.xx.armory.docs;

/**
 * Text, which may hold ${name} placeholders.
 */
public class Text implements Inline {
  /**
   * Both fields are final and unchecked, so a Text never changes after it is built.
   */
  private final String text;
  private final String className;

  /**
   * @param text the text.
   * @param className the space-separated style class names, may be blank.
   */
  public Text(String text, String className) {
    this.text = text;
    this.className = className;
  }

  /**
   * @return the text.
   */
  public String getText() {
    return text;
  }

  /**
   * @return the space-separated style class names.
   */
  public String getClassName() {
    return className;
  }
}
