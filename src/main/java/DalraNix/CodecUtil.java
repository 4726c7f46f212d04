package DalraNix;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Byte and text helpers of the codec components.
 */
public final class CodecUtil {

  private CodecUtil() {
  }

  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  /**
   * Text as bytes, one byte a character (ISO-8859-1), so that MIME data passes through unchanged.
   */
  public static byte[] toBytes(String text) {
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Bytes as text, one character a byte (ISO-8859-1): the reverse of toBytes.
   */
  public static String toText(byte[] data) {
    return new String(data, StandardCharsets.ISO_8859_1);
  }

  /**
   * Header text as bytes that end in exactly one CRLF; empty text gives no bytes.
   */
  public static byte[] toHeaderBytes(String headers) {
    int end = headers.length();
    while (end > 0 && (headers.charAt(end - 1) == '\r' || headers.charAt(end - 1) == '\n')) {
      end--;
    }
    return end == 0 ? new byte[0] : toBytes(headers.substring(0, end) + "\r\n");
  }

  public static byte[] copy(byte[] data) {
    return data.clone();
  }

  /**
   * Encodes data as text bytes in the given format; 8 is hexadecimal.
   */
  public static byte[] encode(int format, byte[] data) {
    if (format != 8) {
      throw new CodecException(202, "Unsupported encoding format: " + format);
    }
    return toBytes(HexFormat.of().formatHex(data));
  }
}
