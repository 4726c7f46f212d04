package DalraNix;

/**
 * An unchecked error with a numeric code.
 */
public class CodecException extends RuntimeException {
  private final int code;

  public CodecException(int code, String message) {
    super(message);
    this.code = code;
  }

  public CodecException(Throwable cause) {
    this(cause, cause instanceof CodecException ? ((CodecException) cause).getCode() : 0, messageOf(cause));
  }

  public CodecException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /** The throwable's message, or its class name when it has none. */
  public static String messageOf(Throwable t) {
    return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
  }
}
