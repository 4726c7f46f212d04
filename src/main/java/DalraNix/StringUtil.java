package DalraNix;

/**
 * Text helpers.
 */
final class StringUtil {
  private StringUtil() {
  }

  /**
   * Replaces each {n} in the pattern with args[n] as text. Plain replacement: quotes stay.
   */
  public static String format(String pattern, Object... args) {
    String result = pattern;
    for (int i = 0; i < args.length; i++) {
      result = result.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return result;
  }

  /**
   * Parses the text as an int, giving the default when it is null or not a number.
   */
  public static int toInt(String text, int defaultValue) {
    if (text == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(text.trim());
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }
}
