package DalraNix;

import java.math.BigDecimal;
import java.util.Hashtable;

/**
 * Helpers for evaluating where conditions.
 */
final class ConditionUtil {
  private ConditionUtil() {
  }

  /**
   * Compares two values: as numbers when both are numbers, otherwise as text.
   */
  public static int compare(String left, String right, Hashtable resources) {
    if (left == null || right == null) {
      return left == null ? (right == null ? 0 : -1) : 1;
    }
    try {
      return new BigDecimal(left.trim()).compareTo(new BigDecimal(right.trim()));
    } catch (NumberFormatException ex) {
      return left.compareTo(right);
    }
  }

  /**
   * Replaces every match of a regular expression (find) with the replacement.
   */
  public static String replace(String text, String find, String replacement) {
    return text.replaceAll(find, replacement);
  }
}
