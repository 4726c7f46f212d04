package DalraNix;

/**
 * Helpers for text; isNullOrEmpty and areEqual come from StringUtil.
 */
class TextUtil extends StringUtil {
  /**
   * Returns the value, or "" for null.
   */
  public static String nullToEmpty(String value) {
    return value == null ? "" : value;
  }
}
