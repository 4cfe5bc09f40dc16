package org.xx.armory.docs;

import java.util.HashMap;

/**
 * The named values that a render interpolates. An array value repeats the table row that names it once for each item.
 */
public class TemplateContext extends HashMap<String, Object> {
  /**
   * HashMap is Serializable, so this subclass pins its own stream version.
   */
  private static final long serialVersionUID = 1L;
}
