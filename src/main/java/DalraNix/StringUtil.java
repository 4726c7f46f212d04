package DalraNix;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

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

  public static boolean isEmpty(String value) {
    return isNullOrEmpty(value);
  }

  public static boolean equalsIgnoreCase(String a, String b) {
    return areEqual(a, b);
  }

  /**
   * The first value that is neither null nor empty (see firstNonEmpty).
   */
  public static String coalesce(String... values) {
    return firstNonEmpty(values);
  }

  public static String escapeXml(String value) {
    if (value == null) {
      return "";
    }
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
  }

  /**
   * The names without empty entries and without repeats (compared without regard to case), in
   * their first order.
   */
  public static String[] normalize(String[] names) {
    ArrayList<String> result = new ArrayList<String>();
    for (String name : names) {
      boolean seen = isNullOrEmpty(name);
      for (int i = 0; i < result.size() && !seen; i++) {
        seen = result.get(i).equalsIgnoreCase(name);
      }
      if (!seen) {
        result.add(name);
      }
    }
    return result.toArray(new String[0]);
  }

  /**
   * A valid XML element name: characters a name can't hold become "_", and a name that can't
   * start with its first character gets a leading "_".
   */
  public static String toXmlName(String name) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
    }
    if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')) {
      sb.insert(0, '_');
    }
    return sb.toString();
  }

  public static String replace(String value, String target, String replacement) {
    return value == null ? null : value.replace(target, replacement);
  }

  /**
   * Waits on the monitor for the given time; an interruption ends the wait, and is an error when
   * throwOnInterrupt is set.
   */
  public static void sleep(Object monitor, int millis, boolean throwOnInterrupt) throws ConnectorException {
    synchronized (monitor) {
      try {
        monitor.wait(millis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        if (throwOnInterrupt) {
          throw new ConnectorException("The wait was interrupted.");
        }
      }
    }
  }

  /**
   * Copies the listed fields of one record into another; with keepExisting, fields the target
   * already lists keep their values.
   */
  public static void copyFields(ResponseRecord source, ResponseRecord target, boolean keepExisting) {
    for (String name : source.getFieldNames()) {
      if (!keepExisting || target.indexOf(name) < 0) {
        target.put(name, source.get(name));
      }
    }
  }

  /**
   * Whether the name matches the pattern without regard to case; "*" in the pattern matches any
   * run of characters.
   */
  public static boolean matchesWildcard(String name, String pattern) {
    String[] parts = pattern.toLowerCase().split("\\*", -1);
    String n = name.toLowerCase();
    if (parts.length == 1) {
      return n.equals(parts[0]);
    }
    if (!n.startsWith(parts[0])) {
      return false;
    }
    int pos = parts[0].length();
    for (int i = 1; i < parts.length - 1; i++) {
      int at = n.indexOf(parts[i], pos);
      if (at < 0) {
        return false;
      }
      pos = at + parts[i].length();
    }
    String last = parts[parts.length - 1];
    return n.length() - last.length() >= pos && n.endsWith(last);
  }
}
