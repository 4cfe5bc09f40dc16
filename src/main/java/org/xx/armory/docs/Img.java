package org.xx.armory.docs;

/**
 * An image in a paragraph.
 */
public class Img implements Inline {
  private final String src;
  private final String className;

  /**
   * @param src "data:key" for the image in the context under key, else a URL or a file path.
   * @param className the space-separated style class names, may be blank.
   */
  public Img(String src, String className) {
    // Both values are stored as given; the "data:" form, null and blank are not checked here.
    this.src = src;
    this.className = className;
  }

  /**
   * @return the source.
   */
  public String getSrc() {
    return src;
  }

  /**
   * @return the space-separated style class names.
   */
  public String getClassName() {
    return className;
  }
}
