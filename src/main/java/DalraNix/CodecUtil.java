package DalraNix;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Byte and text helpers of the codecs. Numbers are big-endian.
 */
final class CodecUtil {
  private CodecUtil() {
  }

  /**
   * Reads len bytes from off as an unsigned big-endian number; four bytes fill the whole int.
   */
  public static int bytesToInt(byte[] data, int off, int len) {
    return (int) bytesToLong(data, off, len);
  }

  public static long bytesToLong(byte[] data, int off, int len) {
    long result = 0;
    for (int i = off; i < off + len; i++) {
      result = result << 8 | data[i] & 0xff;
    }
    return result;
  }

  /**
   * The low size bytes of value, big-endian.
   */
  public static byte[] longToBytes(long value, int size) {
    byte[] result = new byte[size];
    for (int i = size - 1; i >= 0; i--) {
      result[i] = (byte) value;
      value >>= 8;
    }
    return result;
  }

  public static String toHexString(byte[] data) {
    return HexFormat.of().formatHex(data);
  }

  /**
   * Reads hex digits of either case; an odd length or another character is an
   * IllegalArgumentException.
   */
  public static byte[] fromHexString(String hex) {
    return HexFormat.of().parseHex(hex);
  }

  public static String bytesToString(byte[] data) {
    return new String(data, StandardCharsets.UTF_8);
  }

  public static byte[] stringToBytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] symbolToBytes(String symbol) {
    return symbol.getBytes(StandardCharsets.US_ASCII);
  }

  public static int parseInt(String text) {
    return Integer.parseInt(text);
  }

  public static String substring(String text, int start, int end) {
    return text.substring(start, end);
  }

  public static boolean isEmpty(String text) {
    return StringUtil.isNullOrEmpty(text);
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

  /**
   * Header bytes as text (toText) without the line breaks that end them.
   */
  public static String toHeaderText(byte[] headers) {
    return toText(headers).replaceFirst("[\r\n]+$", "");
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
    return toBytes(toHexString(data));
  }
}
