package DalraNix;

import java.util.Vector;

/**
 * Reads and writes "Name: value" header lines and header blocks.
 */
public final class HeaderUtil {

  private HeaderUtil() {
  }

  /** The name before the colon of a header line, or "" when the line has no colon. */
  public static String getName(String line) {
    int colon = line.indexOf(':');
    return colon < 0 ? "" : line.substring(0, colon).trim();
  }

  /** The value after the colon of a header line, or "" when the line has no colon. */
  public static String getValue(String line) {
    int colon = line.indexOf(':');
    return colon < 0 ? "" : line.substring(colon + 1).trim();
  }

  /** Unfolds a value: each line break with the white space around it becomes one space. */
  public static String cleanValue(String value) {
    return value.replaceAll("[ \t]*\r?\n[ \t]*", " ").trim();
  }

  /**
   * Adds a HeaderField for each header of the block. A line that starts with a space or tab
   * continues the value of the header before it.
   */
  public static void parse(Vector fields, String headers) {
    HeaderField last = null;
    for (String line : headers.split("\r?\n")) {
      if (line.length() == 0) {
        continue;
      }
      if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
        last.setValue(last.getValue() + " " + line.trim());
      }
      else if (line.indexOf(':') > 0) {
        last = new HeaderField(getName(line), getValue(line));
        fields.add(last);
      }
    }
  }

  /** The first field with the name, ignoring case, or null. */
  public static HeaderField find(Vector fields, String name) {
    for (int i = 0; i < fields.size(); i++) {
      HeaderField field = (HeaderField) fields.get(i);
      if (field.getName().equalsIgnoreCase(name)) {
        return field;
      }
    }
    return null;
  }

  /** The fields as "Name: value" lines joined by CRLF. */
  public static String format(Vector fields) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < fields.size(); i++) {
      HeaderField field = (HeaderField) fields.get(i);
      if (i > 0) {
        text.append("\r\n");
      }
      text.append(field.getName()).append(": ").append(field.getValue());
    }
    return text.toString();
  }
}
