package DalraNix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP request made with HttpComponent for a request's inputs and its connection's HTTP
 * options (UserAgent is read from the inputs first, then the options): a content type, headers of
 * its own, and a logger that sees what is sent and received, with secrets masked when asked.
 */
public class HttpRequest extends HttpComponent {
  private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

  private String contentType = "";

  private Logger logger = null;

  private boolean forceTls1 = false;

  private boolean maskSecrets = false;

  private final ArrayList<String> maskedHeaders = new ArrayList<String>();

  private final ArrayList<String> maskedValues = new ArrayList<String>();

  public HttpRequest(ParameterList inputs, ConnectionInfo options) {
    super(null, null);
    String userAgent = StringUtil.coalesce(inputs.getValueAt("useragent", 0), options.get("useragent"));
    if (userAgent != null) {
      setUserAgent(userAgent);
    }
  }

  /** The content type, such as "text/xml; charset=utf-8". */
  @Override
  public void setContentType(String contentType) {
    this.contentType = contentType;
    super.setContentType("Content-Type: " + contentType);
  }

  public void setHeader(String name, String value) {
    this.headers.put(name, value);
  }

  /** The request line and headers, this request's own headers included. */
  @Override
  public String buildHeaderText(String method) throws CodecException {
    String text = super.buildHeaderText(method);
    StringBuilder own = new StringBuilder();
    for (Map.Entry<String, String> header : this.headers.entrySet()) {
      own.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
    }
    return text.substring(0, text.length() - 2) + own + "\r\n";
  }

  /** The charset of the reply's content type, else of the request's, else UTF-8. */
  public String getCharset() {
    Matcher m = Pattern.compile("(?im)^Content-Type:.*;\\s*charset=\"?([^\";\\s]+)").matcher(getResponseHeaders());
    if (m.find()) {
      return m.group(1);
    }
    m = Pattern.compile("(?i);\\s*charset=\"?([^\";\\s]+)").matcher(this.contentType);
    return m.find() ? m.group(1) : "UTF-8";
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  public void setForceTls1(boolean forceTls1) {
    this.forceTls1 = forceTls1;
  }

  public boolean isForceTls1() {
    return this.forceTls1;
  }

  public void setMaskSecrets(boolean maskSecrets) {
    this.maskSecrets = maskSecrets;
  }

  /** Names of headers whose values are masked in the log. */
  public ArrayList<String> getMaskedHeaders() {
    return this.maskedHeaders;
  }

  /** Names of values (XML elements, JSON fields, form fields) masked in the log. */
  public ArrayList<String> getMaskedValues() {
    return this.maskedValues;
  }

  /** Logs the text, with secrets masked when masking is on; nothing without a logger. */
  public void log(String level, String text) {
    if (this.logger != null) {
      this.logger.log(level, this.maskSecrets ? mask(text) : text);
    }
  }

  private String mask(String text) {
    for (String name : this.maskedHeaders) {
      text = text.replaceAll("(?im)^(" + Pattern.quote(name) + ":[ \\t]*)[^\\r\\n]*", "$1****");
    }
    for (String name : this.maskedValues) {
      String n = Pattern.quote(name);
      text = text.replaceAll("(?i)(<(?:[\\w.-]+:)?" + n + "(?:\\s[^>]*)?>)[^<]*", "$1****");
      text = text.replaceAll("(?i)(\"" + n + "\"\\s*:\\s*\")(?:[^\"\\\\]|\\\\.)*", "$1****");
      text = text.replaceAll("(?i)((?:^|[?&\\s])" + n + "=)[^&\\s]*", "$1****");
    }
    return text;
  }
}
