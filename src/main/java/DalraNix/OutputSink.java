package DalraNix;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A target of bytes written by the library's writers.
 */
public class OutputSink extends FilterOutputStream {
  public OutputSink(OutputStream out) {
    super(out);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    this.out.write(b, off, len);
  }
}
