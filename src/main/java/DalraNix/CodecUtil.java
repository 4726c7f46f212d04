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
    return text == null || text.isEmpty();
  }
}
