package DalraNix;

import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a multipart body from its parts under a new boundary, and parses a multipart body by the
 * boundary named in its Content-Type. While parsing, the listener (when the second constructor
 * argument is a CodecEventListener) hears of each part's headers and body.
 */
public class MimeMultipart extends CodecComponent {
  private static final byte[] BLANK_LINE = { '\r', '\n', '\r', '\n' };
  private static final Pattern BASE64_HEADER =
      Pattern.compile("(?im)^content-transfer-encoding:\\s*base64\\s*$");

  private final CodecEventListener listener;
  private final Vector<MimePart> parts = new Vector<MimePart>();
  private boolean includeHeaders = true;
  private boolean dontQuoteBoundary = false;
  private boolean encodeTransfer = false;
  private boolean dontFoldHeaders = true;
  private String boundary = "";
  private String contentType = "";
  private byte[] data = new byte[0];

  public MimeMultipart(Object configuration, Object listener) {
    super(configuration);
    this.listener = (listener instanceof CodecEventListener) ? (CodecEventListener) listener : null;
  }

  /**
   * Whether the built data starts with its own Content-Type header block.
   */
  public void setIncludeHeaders(boolean value) {
    includeHeaders = value;
  }

  /**
   * Boundary quoting flag; while it is false the boundary in the content type is written in quotes.
   */
  public void setDontQuoteBoundary(boolean value) {
    dontQuoteBoundary = value;
  }

  /**
   * While set, parts of encoding 0 are written in base64, and base64 parts are decoded on parsing.
   */
  public void setEncodeTransfer(boolean value) {
    encodeTransfer = value;
  }

  /**
   * While false, part header lines longer than 76 characters are folded at each "; ". Set by
   * default, so parts are written as given.
   */
  public void setDontFoldHeaders(boolean value) {
    dontFoldHeaders = value;
  }

  /**
   * The header text naming the boundary of the data to parse.
   */
  public void setContentType(String value) {
    contentType = value;
  }

  public void setData(byte[] value) {
    data = value;
  }

  public byte[] getData() {
    return data;
  }

  public String getBoundary() {
    return boundary;
  }

  public Vector<MimePart> getParts() {
    return parts;
  }

  public MimePart getPart(int index) {
    return parts.get(index);
  }

  /**
   * Writes the parts into data under a new boundary.
   */
  public void build() {
    boundary = "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
    contentType = "Content-Type: multipart/mixed; boundary=" + (!dontQuoteBoundary ? "\"" : "") + boundary
        + (!dontQuoteBoundary ? "\"" : "");
    ByteArrayBuilder out = new ByteArrayBuilder();
    if (includeHeaders) {
      out.append(CodecUtil.toHeaderBytes(contentType)).append(headerSeparator);
    }
    for (MimePart part : parts) {
      String headers = part.getHeaders();
      byte[] body = part.getData();
      if (!dontFoldHeaders) {
        headers = fold(headers);
      }
      if (encodeTransfer && part.encoding >= 0) {
        headers = CodecUtil.toText(CodecUtil.toHeaderBytes(headers)) + "Content-Transfer-Encoding: base64";
        body = Base64.getMimeEncoder().encode(body);
      }
      out.append(CodecUtil.toBytes("--" + boundary)).append(headerSeparator);
      out.append(CodecUtil.toHeaderBytes(headers)).append(headerSeparator);
      out.append(body).append(headerSeparator);
    }
    out.append(CodecUtil.toBytes("--" + boundary + "--")).append(headerSeparator);
    data = out.toByteArray();
  }

  /**
   * Splits data into parts at the boundary named in the content type.
   */
  public void parse() {
    boundary = param(contentType, "boundary");
    if (boundary.isEmpty()) {
      throw new CodecException(0, "No boundary in the content type.");
    }
    // A leading CRLF lets the first boundary line be found like the others.
    byte[] text = new ByteArrayBuilder().append(headerSeparator).append(data).toByteArray();
    byte[] delimiter = CodecUtil.toBytes("\r\n--" + boundary);
    int pos = indexOf(text, delimiter, 0);
    if (pos < 0) {
      throw new CodecException(0, "The boundary is not found in the data.");
    }
    parts.clear();
    while (!(pos + delimiter.length + 1 < text.length && text[pos + delimiter.length] == '-'
        && text[pos + delimiter.length + 1] == '-')) {
      int lineEnd = indexOf(text, headerSeparator, pos + delimiter.length);
      int end = lineEnd < 0 ? -1 : indexOf(text, delimiter, lineEnd);
      if (end < 0) {
        throw new CodecException(0, "The closing boundary is not found in the data.");
      }
      addPart(Arrays.copyOfRange(text, lineEnd, end));
      pos = end;
    }
  }

  /*
   * Adds a parsed part. The bytes start with the CRLF that ends the boundary line; the headers end
   * at the first blank line, and a part that starts with a blank line has none.
   */
  private void addPart(byte[] bytes) {
    int blank = indexOf(bytes, BLANK_LINE, 0);
    String headers = blank < 0 ? "" : CodecUtil.toText(Arrays.copyOfRange(bytes, 2, blank + 2));
    byte[] body = Arrays.copyOfRange(bytes, blank < 0 ? Math.min(2, bytes.length) : blank + 4, bytes.length);
    boolean base64 = encodeTransfer && BASE64_HEADER.matcher(headers).find();
    MimePart part = new MimePart(headers, base64 ? 0 : -1, base64 ? Base64.getMimeDecoder().decode(body) : body);
    parts.addElement(part);

    if (listener != null) {
      String charset = param(part.getContentType(), "charset");
      String[] fieldNames = headers.lines().filter(l -> l.indexOf(':') > 0 && !Character.isWhitespace(l.charAt(0)))
          .map(l -> l.substring(0, l.indexOf(':'))).toArray(String[]::new);
      listener.onPart(headers, charset);
      listener.onHeaders(headers, charset, fieldNames);
      listener.onBody(headers, charset, CodecUtil.toText(part.getData()));
    }
  }

  /*
   * Folds each header line longer than 76 characters onto tab-led lines at its "; ".
   */
  private static String fold(String headers) {
    StringBuilder out = new StringBuilder();
    for (String line : headers.split("\r\n")) {
      out.append(line.length() > 76 ? line.replace("; ", ";\r\n\t") : line).append("\r\n");
    }
    return out.toString();
  }

  /*
   * The value of a header parameter, unquoted; "" when it is missing.
   */
  private static String param(String header, String name) {
    Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s\"]+)").matcher(header);
    return !m.find() ? "" : (m.group(2) != null ? m.group(2) : m.group(1));
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
      int j = 0;
      while (j < pattern.length && data[i + j] == pattern[j]) {
        j++;
      }
      if (j == pattern.length) {
        return i;
      }
    }
    return -1;
  }
}
