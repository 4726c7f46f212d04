package DalraNix;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A growable byte array that bytes are appended to.
 */
public class ByteArrayBuilder extends ByteArrayOutputStream {

  public ByteArrayBuilder() {
  }

  /** A builder that starts with the bytes given. */
  public ByteArrayBuilder(byte[] bytes) {
    writeBytes(bytes);
  }

  public ByteArrayBuilder append(byte[] bytes) {
    writeBytes(bytes);
    return this;
  }

  public ByteArrayBuilder append(byte[] bytes, int offset, int length) {
    write(bytes, offset, length);
    return this;
  }

  /** Appends the text one byte a character (CodecUtil.toBytes). */
  public ByteArrayBuilder append(String text) {
    return append(CodecUtil.toBytes(text));
  }

  /** The index where the pattern first starts, or -1. */
  public int indexOf(byte[] pattern) {
    for (int i = 0; i <= count - pattern.length; i++) {
      if (Arrays.equals(buf, i, i + pattern.length, pattern, 0, pattern.length)) {
        return i;
      }
    }
    return -1;
  }

  /** The bytes from start up to end. */
  public byte[] getBytes(int start, int end) {
    return Arrays.copyOfRange(buf, start, end);
  }

  /** The bytes from start up to end as text (CodecUtil.toText). */
  public String getString(int start, int end) {
    return CodecUtil.toText(getBytes(start, end));
  }

  /** The bytes from start to the end. */
  public byte[] bytesFrom(int start) {
    return getBytes(start, count);
  }
}
