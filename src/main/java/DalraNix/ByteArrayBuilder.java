package DalraNix;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte array that bytes are appended to.
 */
public class ByteArrayBuilder extends ByteArrayOutputStream {

  public ByteArrayBuilder append(byte[] bytes) {
    writeBytes(bytes);
    return this;
  }
}
