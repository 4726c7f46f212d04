package DalraNix;

/**
 * The project's checked exception: a message and an optional code.
 */
public class ConnectorException extends Exception {
  private final String code;

  public ConnectorException(String message) {
    this("", message);
  }

  public ConnectorException(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getCode() {
    return this.code;
  }
}
