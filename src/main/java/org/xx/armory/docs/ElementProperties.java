package org.xx.armory.docs;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.xx.armory.commons.Validators;

/**
 * Style properties of an element, such as "font-size" or "text-align", by name.
 */
public class ElementProperties extends HashMap<String, Object> {
  private static final long serialVersionUID = 1L;

  /**
   * A size in pixels: a number, with or without "px".
   */
  private static final Pattern PIXEL_SIZE = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*(?:px)?\\s*",
                                                            Pattern.CASE_INSENSITIVE);

  /**
   * Constructs empty properties.
   */
  public ElementProperties() {
  }

  /**
   * Constructs a copy.
   *
   * @param other the properties to copy.
   */
  public ElementProperties(ElementProperties other) {
    super(Validators.notNull(other, "other"));
  }

  /**
   * Overlays properties.
   *
   * @param base the base properties.
   * @param classes the properties of each class, in order; a later class overrides an earlier one, a null one is
   *     skipped.
   * @return new properties.
   */
  public static ElementProperties extend(ElementProperties base, ElementProperties... classes) {
    // The base is copied, so neither the base nor any class is changed.
    ElementProperties result = new ElementProperties(base);
    for (ElementProperties c : classes) {
      // Later classes are applied after earlier ones, so a later class's value wins for the same
      // name.
      if (c != null) {
        result.putAll(c);
      }
    }
    return result;
  }

  /**
   * @param name the property name.
   * @return the value as text, empty when absent.
   */
  public String getString(String name) {
    Object value = get(name);
    // An absent key and a null value both give empty text, which the number getters read as 0.
    return value != null ? value.toString() : "";
  }

  /**
   * @param name the property name.
   * @return the value as an integer, 0 when absent or not a number.
   */
  public int getInteger(String name) {
    Object value = get(name);
    // A Number is truncated, so 12.9 gives 12. Text is trimmed and then parsed, so "12.9" as text
    // gives 0.
    return value instanceof Number ? ((Number) value).intValue() : NumberUtils.toInt(getString(name).trim());
  }

  /**
   * @param name the property name.
   * @return the value as a float, 0 when absent or not a number.
   */
  public float getFloat(String name) {
    Object value = get(name);
    return value instanceof Number ? ((Number) value).floatValue() : NumberUtils.toFloat(getString(name).trim());
  }

  /**
   * @param name the property name.
   * @return the value as a size: in pixels for a number or "NNpx", else not set.
   */
  public ElementSize getSize(String name) {
    Object value = get(name);
    if (value instanceof Number) {
      // A Number is always taken as pixels, including a negative one.
      return new ElementSize(ElementSize.ElementSizeType.PIXEL, ((Number) value).floatValue());
    }
    // "12" and " 12.5 PX " match, ignoring case and spaces. "-3", ".5", "12em" and empty text give
    // AUTO with 0.
    Matcher matcher = PIXEL_SIZE.matcher(getString(name));
    return matcher.matches()
           ? new ElementSize(ElementSize.ElementSizeType.PIXEL, Float.parseFloat(matcher.group(1)))
           : new ElementSize(ElementSize.ElementSizeType.AUTO, 0);
  }
}
