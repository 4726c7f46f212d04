package DalraNix;

/**
 * One part of a multipart body: its header lines, its transfer encoding and its data.
 */
public class MimePart {
  private String headers;
  final int encoding;
  private final byte[] data;

  /**
   * @param encoding 0 lets the multipart apply its transfer encoding (base64 while that flag is
   * on); -1 writes the part exactly as given
   */
  public MimePart(String headers, int encoding, byte[] data) {
    this.headers = headers;
    this.encoding = encoding;
    this.data = data;
  }

  public String getHeaders() {
    return headers;
  }

  public void setHeaders(String value) {
    headers = value;
  }

  public byte[] getData() {
    return data;
  }

  /**
   * The Content-Type header line, with its folded lines, ending in CRLF; "" when there is none.
   */
  public String getContentType() {
    StringBuilder line = new StringBuilder();
    for (String text : headers.split("\r?\n")) {
      boolean folded = text.startsWith(" ") || text.startsWith("\t");
      if (line.length() > 0 && !folded) {
        break;
      }
      if (line.length() > 0 || text.toLowerCase().startsWith("content-type:")) {
        line.append(text).append("\r\n");
      }
    }
    return line.toString();
  }
}
