package DalraNix;

/**
 * Makes the exceptions that the library throws.
 */
final class Errors {
  private Errors() {
  }

  /**
   * An exception whose code is the category and whose message has each {n} replaced by args[n];
   * the rest of the message, quotes included, stays as written.
   */
  public static ConnectorException create(String category, String message, Object[] args) {
    return new ConnectorException(category, StringUtil.format(message, args == null ? new Object[0] : args));
  }
}
