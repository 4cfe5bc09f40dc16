package org.xx.armory.docs;

/**
 * Text that links to a URL.
 */
public class HyperLink extends Text {
  private final String url;

  /**
   * @param text the text.
   * @param className the space-separated style class names, may be blank.
   * @param url the URL.
   */
  public HyperLink(String text, String className, String url) {
    super(text, className);
    // The URL is stored as given, with no check for null or form.
    this.url = url;
  }

  /**
   * @return the URL.
   */
  public String getUrl() {
    return url;
  }
}
