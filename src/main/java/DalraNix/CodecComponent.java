package DalraNix;

/**
 * Base of the codec components: keeps the caller's configuration object and the separator that
 * ends a header block.
 */
public class CodecComponent {
  /** The configuration object given to the constructor, handed on to helper components. */
  protected Object configuration;

  /** CRLF: written after header lines, it makes the blank line that ends the header block. */
  protected byte[] headerSeparator = { '\r', '\n' };

  public CodecComponent(Object configuration) {
    this.configuration = configuration;
  }
}
