package DalraNix;

/**
 * The codec's unchecked exception: a numeric code and a message, optionally with a cause.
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
   * The message of a throwable, or its class name when it carries none.
   */
  public static String messageOf(Throwable t) {
    return t.getMessage() != null ? t.getMessage() : t.toString();
  }
}
