package org.xx.armory.docs;

/**
 * An image on a page of its own size.
 */
public class FullImg implements Block {
  private final String src;

  /**
   * @param src "data:key" for the image in the context under key, else a URL or a file path.
   */
  public FullImg(String src) {
    // Stored as given; neither the "data:" form nor null is checked here.
    this.src = src;
  }

  /**
   * @return the source.
   */
  public String getSrc() {
    return src;
  }
}
