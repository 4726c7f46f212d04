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
}
