package DalraNix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Encodes bytes written between begin() and end(): mode 0 copies them, mode 1 gives base64.
 */
public class ByteEncoder {
  private int mode = 0;

  private ByteArrayOutputStream result = new ByteArrayOutputStream();

  private OutputStream encoder = null;

  public void setMode(int mode) throws ConnectorException {
    if (mode != 0 && mode != 1) {
      throw new ConnectorException("Unsupported encoding mode: " + mode);
    }
    this.mode = mode;
  }

  /** Starts a new encoding; what was encoded before is dropped. */
  public void begin() {
    this.result = new ByteArrayOutputStream();
    this.encoder = null;
  }

  public void write(byte[] data) throws ConnectorException {
    try {
      if (this.encoder == null) {
        this.encoder = this.mode == 1 ? Base64.getEncoder().wrap(this.result) : this.result;
      }
      this.encoder.write(data);
    } catch (IOException e) {
      throw new ConnectorException(e.getMessage());
    }
  }

  /** Finishes the encoding (base64 padding is written here). */
  public void end() throws ConnectorException {
    try {
      if (this.encoder != null) {
        this.encoder.close();
      }
    } catch (IOException e) {
      throw new ConnectorException(e.getMessage());
    }
  }

  public byte[] toByteArray() {
    return this.result.toByteArray();
  }
}
