package org.xx.armory.docs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A document template that renders with the values of a context.
 */
public interface Template {
  /**
   * @return the title.
   */
  String getTitle();

  /**
   * @return the author.
   */
  String getAuthor();

  /**
   * @return the subject.
   */
  String getSubject();

  /**
   * @return the keywords.
   */
  String[] getKeywords();

  /**
   * Renders the document.
   *
   * @param out the output.
   * @param context the values that placeholders name.
   * @throws IOException the document cannot be written.
   */
  void render(OutputStream out, TemplateContext context) throws IOException;
}
