package DalraNix;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer that is written to and then read from its start. Numbers are
 * big-endian. Reading past the end throws CodecException 604.
 */
public class EncodingBuffer extends ByteArrayOutputStream {
  private int position;

  public void writeByte(int value) {
    write(value);
  }

  public void writeShort(int value) {
    write(value >> 8);
    write(value);
  }

  public void writeInt(int value) {
    writeShort(value >> 16);
    writeShort(value);
  }

  public byte readByte() {
    return readBytes(1)[0];
  }

  public int readInt() {
    return CodecUtil.bytesToInt(readBytes(4), 0, 4);
  }

  public byte[] readBytes(int length) {
    if (length < 0 || length > this.count - this.position) {
      throw new CodecException(604, "Cannot read " + length + " bytes at position " + this.position
          + " of " + this.count + ".");
    }
    byte[] result = new byte[length];
    System.arraycopy(this.buf, this.position, result, 0, length);
    this.position += length;
    return result;
  }

  public int getPosition() {
    return this.position;
  }
}
