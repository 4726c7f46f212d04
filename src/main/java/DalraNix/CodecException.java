package DalraNix;

/**
 * The codec components' unchecked exception: a message and a numeric code.
 */
public class CodecException extends RuntimeException {
  private final int code;

  public CodecException(int code, String message) {
    super(message);
    this.code = code;
  }

  public CodecException(Throwable cause) {
    this(cause, 0, messageOf(cause));
  }

  public CodecException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }

  /**
   * The message of a throwable, or its class name when it has none.
   */
  public static String messageOf(Throwable t) {
    if (t == null) {
      return "";
    }
    String message = t.getMessage();
    return (message == null || message.isEmpty()) ? t.getClass().getName() : message;
  }
}
