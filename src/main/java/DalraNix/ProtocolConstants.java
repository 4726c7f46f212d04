package DalraNix;

/**
 * Text constants of the wire protocols.
 */
public final class ProtocolConstants {
  /** The line break written to logs. */
  public static final String NEWLINE = "\r\n";

  /** The blank line that ends a header block (CRLFCRLF). */
  public static final byte[] HEADER_SEPARATOR = { '\r', '\n', '\r', '\n' };

  private ProtocolConstants() {
  }
}
