package DalraNix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the exceptions that the library throws.
 */
final class Errors {
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d{1,9})\\}");

  private Errors() {
  }

  /**
   * An exception whose code is the category and whose message has each {n} replaced by args[n];
   * the rest of the message, quotes included, stays as written.
   */
  public static ConnectorException create(String category, String message, Object[] args) {
    Matcher matcher = PLACEHOLDER.matcher(message);
    StringBuilder text = new StringBuilder();
    while (matcher.find()) {
      int index = Integer.parseInt(matcher.group(1));
      String value = args != null && index < args.length ? String.valueOf(args[index]) : matcher.group();
      matcher.appendReplacement(text, Matcher.quoteReplacement(value));
    }
    matcher.appendTail(text);
    return new ConnectorException(category, text.toString());
  }
}
