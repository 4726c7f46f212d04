package DalraNix;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers for text.
 */
class StringUtil {
  public static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }

  /**
   * The local path that a file: URI names. Other text is a path already and stays as it is, and so
   * does a file: URI that names no local path.
   */
  public static String toFilePath(String uri) {
    if (!uri.regionMatches(true, 0, "file:", 0, 5)) {
      return uri;
    }
    try {
      return new File(new URI(uri)).getPath();
    } catch (URISyntaxException | IllegalArgumentException ex) {
      return uri;
    }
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

  /**
   * Whether the two texts are equal without regard to case; two nulls are equal.
   */
  public static boolean areEqual(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /**
   * true, yes, on and 1 give true; false, no, off and 0 give false (without regard to case); other
   * text and null give the default.
   */
  public static boolean toBoolean(String text, boolean defaultValue) {
    if (text == null) {
      return defaultValue;
    }
    String t = text.trim().toLowerCase();
    if (t.equals("true") || t.equals("yes") || t.equals("on") || t.equals("1")) {
      return true;
    }
    if (t.equals("false") || t.equals("no") || t.equals("off") || t.equals("0")) {
      return false;
    }
    return defaultValue;
  }

  /**
   * The first value that is neither null nor empty, or the last value when there is none.
   */
  public static String firstNonEmpty(String... values) {
    for (String value : values) {
      if (!isNullOrEmpty(value)) {
        return value;
      }
    }
    return values.length == 0 ? null : values[values.length - 1];
  }

  /**
   * Whether the text ends with the suffix; null ends with nothing.
   */
  public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
    if (text == null || suffix == null || suffix.length() > text.length()) {
      return false;
    }
    return text.regionMatches(ignoreCase, text.length() - suffix.length(), suffix, 0, suffix.length());
  }

  /**
   * The parts of the text between separators, trimmed; null gives none.
   */
  public static String[] split(String text, String separator) {
    if (text == null) {
      return new String[0];
    }
    String[] parts = text.split(java.util.regex.Pattern.quote(separator), -1);
    for (int i = 0; i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  /**
   * The double in plain form without trailing zeros: 5.0 gives 5, 2.50 gives 2.5.
   */
  public static String formatDouble(double value) {
    return java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }
}
