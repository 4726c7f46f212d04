package DalraNix;

/**
 * Makes the library's exceptions.
 */
public class Errors {
  /**
   * A ConnectorException of the category whose message has each {n} replaced by args[n].
   */
  public static ConnectorException create(String category, String message, Object[] args) {
    return new ConnectorException(category, StringUtil.format(message, args));
  }
}
