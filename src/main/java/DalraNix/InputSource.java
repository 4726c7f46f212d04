package DalraNix;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A source of bytes read by the library's readers.
 */
public class InputSource extends FilterInputStream {
  public InputSource(InputStream in) {
    super(in);
  }
}
