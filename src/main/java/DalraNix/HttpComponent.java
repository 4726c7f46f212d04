package DalraNix;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP/1.x client, the base of the components that talk HTTP. The request settings make the
 * request line and headers (buildHeaderText); sendRequest writes them and the post data to a
 * java.net socket (TLS for https URLs), then reads the reply's status line, headers, body
 * (by Content-Length, chunked, or up to the close) and a chunked body's trailer, firing the
 * transfer events on the way. Subclasses override the events they use and configure for their
 * own options; config(String) reaches every option.
 */
public class HttpComponent {
  /** The line break that ends each header line. */
  public static final byte[] CRLF = { '\r', '\n' };
  public static final byte[] EMPTY_BYTES = new byte[0];

  /** AuthScheme 0, Basic, is the scheme sent with a user; any other value sends no Authorization. */
  public static final int AUTH_BASIC = 0;

  /** The request line and headers of the request being sent. */
  protected String requestHeaders = "";

  /** Whether a caller's input stream is closed once it has been read (option CloseInputStream). */
  protected boolean closeInputStream = false;

  private String httpVersion = "1.1";
  private String userAgent = "";
  private String accept = "";
  private String from = "";
  private String referer = "";
  private String pragma = "";
  private String contentType = "";
  private long contentLength = 0;
  private byte[] postData = null;
  private String url = "";
  private String user = "";
  private String password = "";
  private int authScheme = AUTH_BASIC;
  private int logLevel = 1;
  private int timeout = 0;

  private String statusLine = "";
  private String responseHeaders = "";
  private byte[] responseBody = EMPTY_BYTES;
  private String trailer = "";
  private byte[] pendingData = null;
  private GisbSenderListener transferListener = null;

  /**
   * @param listener the events' receiver: a GisbSenderListener hears of the transfer's start, end
   *     and status here; the subclass passes the other events on
   * @param config the configuration object, kept by the subclass that uses it
   */
  public HttpComponent(Object listener, Object config) {
    if (listener instanceof GisbSenderListener) {
      transferListener = (GisbSenderListener) listener;
    }
  }

  /* -------------------------------------------------------- */
  /* Request settings */
  /* -------------------------------------------------------- */
  /** The version written in the request line, "1.1" or "1.0". */
  public void setHttpVersion(String httpVersion) {
    this.httpVersion = httpVersion;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public void setAccept(String accept) {
    this.accept = accept;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public void setReferer(String referer) {
    this.referer = referer;
  }

  public void setPragma(String pragma) {
    this.pragma = pragma;
  }

  /** The whole header line, such as "Content-Type: text/plain". */
  public void setContentType(String contentTypeLine) {
    this.contentType = contentTypeLine;
  }

  /** The Content-Length sent when no post data is set. */
  public void setContentLength(long contentLength) {
    this.contentLength = contentLength;
  }

  public void setPostData(byte[] postData) {
    this.postData = postData;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public int getAuthScheme() {
    return authScheme;
  }

  public void setAuthScheme(int authScheme) {
    this.authScheme = authScheme;
  }

  /** Seconds to wait to connect and for each read of the reply; 0 waits without limit. */
  public void setTimeout(int seconds) {
    this.timeout = seconds;
  }

  public int getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(int logLevel) {
    this.logLevel = logLevel;
  }

  /* -------------------------------------------------------- */
  /* The reply */
  /* -------------------------------------------------------- */
  public String getStatusLine() {
    return statusLine;
  }

  private int getStatusCode() {
    String[] parts = statusLine.split(" ");
    return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
  }

  /** The reply's header lines joined by CRLF. */
  public String getResponseHeaders() {
    return responseHeaders;
  }

  public byte[] getResponseBody() {
    return responseBody;
  }

  /** The trailer header lines that followed a chunked reply body, joined by CRLF. */
  public String getTrailer() {
    return trailer;
  }

  /* -------------------------------------------------------- */
  /* Configuration and reset */
  /* -------------------------------------------------------- */

  /**
   * "Name=Value" sets an option, "Name" queries it; the answer of a query is returned.
   */
  public String config(String setting) throws CodecException {
    return configure(new ConfigOption(setting));
  }

  /**
   * Sets or queries one option. Subclasses handle theirs and pass the others on here.
   */
  protected String configure(ConfigOption option) throws CodecException {
    if (option.nameIs("CloseInputStream")) {
      if (option.isQuery()) {
        return "" + closeInputStream;
      }
      closeInputStream = option.boolValue();
      return "";
    }
    throw new CodecException(0, "Unknown configuration setting: " + option.getName());
  }

  /** Clears the request settings and the reply; the HTTP version and user agent stay. */
  public void resetClient() {
    accept = "";
    from = "";
    referer = "";
    pragma = "";
    contentType = "";
    contentLength = 0;
    postData = null;
    url = "";
    user = "";
    password = "";
    authScheme = AUTH_BASIC;
    requestHeaders = "";
    statusLine = "";
    responseHeaders = "";
    responseBody = EMPTY_BYTES;
    trailer = "";
  }

  /** Returns every setting to its first value. */
  public void reset() throws CodecException {
    resetClient();
    httpVersion = "1.1";
    userAgent = "";
    logLevel = 1;
    closeInputStream = false;
  }

  /* -------------------------------------------------------- */
  /* The request */
  /* -------------------------------------------------------- */

  /**
   * The request line and the headers the settings give, ending in the blank line. Without a URL
   * the request line names "/" and no Host is sent.
   */
  public String buildHeaderText(String method) throws CodecException {
    String path = "/";
    StringBuilder text = new StringBuilder();
    if (!url.equals("")) {
      URL target = parseUrl();
      path = target.getFile().equals("") ? "/" : target.getFile();
      text.append("Host: ").append(target.getHost());
      text.append(target.getPort() != -1 ? ":" + target.getPort() : "").append("\r\n");
    }
    text.insert(0, method + " " + path + " HTTP/" + httpVersion + "\r\n");
    appendHeader(text, "User-Agent", userAgent);
    appendHeader(text, "Accept", accept);
    appendHeader(text, "From", from);
    appendHeader(text, "Referer", referer);
    appendHeader(text, "Pragma", pragma);
    if (!user.equals("") && authScheme == AUTH_BASIC) {
      String credentials = user + ":" + password;
      appendHeader(text, "Authorization",
          "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    if (!contentType.equals("")) {
      text.append(contentType.trim()).append("\r\n");
    }
    if (postData != null) {
      appendHeader(text, "Content-Length", "" + postData.length);
    }
    else if (contentLength > 0) {
      appendHeader(text, "Content-Length", "" + contentLength);
    }
    return text.append("\r\n").toString();
  }

  public byte[] buildHeaderBytes(String method) throws CodecException {
    return buildHeaderText(method).getBytes(StandardCharsets.ISO_8859_1);
  }

  private static void appendHeader(StringBuilder text, String name, String value) {
    if (!value.equals("")) {
      text.append(name).append(": ").append(value).append("\r\n");
    }
  }

  private URL parseUrl() throws CodecException {
    try {
      return new URL(url);
    } catch (MalformedURLException ex) {
      throw new CodecException(ex, 0, "Invalid URL: " + url);
    }
  }

  /**
   * Sends the request with the post data, if any, to the URL and reads the reply into the status
   * line, headers, body and trailer. Any failure fires onError and is thrown.
   */
  public void sendRequest(String method) throws CodecException {
    statusLine = "";
    responseHeaders = "";
    responseBody = EMPTY_BYTES;
    trailer = "";
    pendingData = null;
    URL target = parseUrl();
    requestHeaders = buildHeaderText(method);
    boolean secure = target.getProtocol().equalsIgnoreCase("https");
    int port = target.getPort() != -1 ? target.getPort() : target.getDefaultPort();

    // A plain http request goes through the proxy the JDK's settings (http.proxyHost) name.
    InetSocketAddress proxy = secure ? null : selectProxy(target);
    if (proxy != null) {
      requestHeaders = method + " " + target.toExternalForm() + requestHeaders.substring(requestHeaders.indexOf(" HTTP/"));
    }

    Socket socket = new Socket();
    try {
      socket.connect(proxy != null ? proxy : new InetSocketAddress(target.getHost(), port), timeout * 1000);
      socket.setSoTimeout(timeout * 1000);
      if (secure) {
        SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
            .createSocket(socket, target.getHost(), port, true);
        SSLParameters parameters = tls.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        tls.setSSLParameters(parameters);
        tls.startHandshake();
        socket = tls;
      }
      onConnected(0, "Connected to " + target.getHost() + ":" + port);

      OutputStream out = socket.getOutputStream();
      startTransfer(0);
      out.write(requestHeaders.getBytes(StandardCharsets.ISO_8859_1));
      if (postData != null && postData.length > 0) {
        out.write(postData);
        onRequestData(0, postData);
        onTransfer(0, postData.length, 100, postData);
      }
      out.flush();
      endTransfer(0);

      readResponse(new BufferedInputStream(socket.getInputStream()), method);
    } catch (IOException | RuntimeException ex) {
      CodecException error = ex instanceof CodecException ? (CodecException) ex
          : new CodecException(ex, 0, "HTTP request failed: " + CodecException.messageOf(ex));
      onError(error.getCode(), error.getMessage());
      throw error;
    } finally {
      boolean connected = socket.isConnected();
      try {
        socket.close();
      } catch (IOException ex) {
        // closing is best effort
      }
      if (connected) {
        onDisconnected(0, "Disconnected from " + target.getHost() + ":" + port);
      }
    }
  }

  /** The HTTP proxy the JDK's proxy selector gives for the URL, or null to connect directly. */
  private static InetSocketAddress selectProxy(URL target) throws CodecException {
    try {
      for (Proxy proxy : ProxySelector.getDefault().select(target.toURI())) {
        if (proxy.type() == Proxy.Type.HTTP) {
          InetSocketAddress address = (InetSocketAddress) proxy.address();
          return new InetSocketAddress(address.getHostString(), address.getPort());
        }
      }
      return null;
    } catch (URISyntaxException ex) {
      throw new CodecException(ex, 0, "Invalid URL: " + target);
    }
  }

  private void readResponse(InputStream in, String method) throws IOException {
    statusLine = readLine(in);
    if (!statusLine.startsWith("HTTP/") || statusLine.split(" ").length < 2) {
      throw new CodecException(0, "Invalid HTTP status line: " + statusLine);
    }
    if (transferListener != null) {
      String[] parts = statusLine.split(" ", 3);
      transferListener.onStatus(parts[0], getStatusCode(), parts.length > 2 ? parts[2] : "");
    }
    long length = -1;
    boolean chunked = false;
    StringBuilder headerText = new StringBuilder();
    String line;
    while (!(line = readLine(in)).equals("")) {
      String name = HeaderUtil.getName(line);
      String value = HeaderUtil.getValue(line);
      onHeader(name, value);
      headerText.append(headerText.length() > 0 ? "\r\n" : "").append(line);
      if (name.equalsIgnoreCase("Content-Length")) {
        length = Long.parseLong(value);
      }
      else if (name.equalsIgnoreCase("Transfer-Encoding") && value.toLowerCase().contains("chunked")) {
        chunked = true;
      }
    }
    responseHeaders = headerText.toString();

    startTransfer(1);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    int status = getStatusCode();
    boolean noBody = method.equalsIgnoreCase("HEAD") || status / 100 == 1 || status == 204 || status == 304;
    if (noBody) {
      length = 0;
    }
    if (chunked && !noBody) {
      long size;
      while ((size = Long.parseLong(readLine(in).split(";")[0].trim(), 16)) > 0) {
        readBody(in, size, length, body);
        readLine(in);
      }
      StringBuilder trailerText = new StringBuilder();
      while (!(line = readLine(in)).equals("")) {
        trailerText.append(trailerText.length() > 0 ? "\r\n" : "").append(line);
      }
      trailer = trailerText.toString();
    }
    else {
      readBody(in, length, length, body);
    }
    // The last chunk is held back until the body (and trailer) is complete.
    if (pendingData != null) {
      onResponseData(pendingData, true);
      pendingData = null;
    }
    responseBody = body.toByteArray();
    endTransfer(1);
  }

  /* Fires onStartTransfer and raises it to the listener, whether or not a subclass calls super. */
  private void startTransfer(int direction) {
    onStartTransfer(direction);
    if (transferListener != null) {
      transferListener.onStartTransfer(direction);
    }
  }

  private void endTransfer(int direction) {
    onEndTransfer(direction);
    if (transferListener != null) {
      transferListener.onEndTransfer(direction);
    }
  }

  /** Reads count bytes, or up to the end of the stream when count is negative. */
  private void readBody(InputStream in, long count, long total, ByteArrayOutputStream body) throws IOException {
    byte[] buffer = new byte[4096];
    while (count != 0) {
      int n = in.read(buffer, 0, count < 0 ? buffer.length : (int) Math.min(buffer.length, count));
      if (n < 0) {
        if (count < 0) {
          return;
        }
        throw new IOException("The connection closed before the reply body ended.");
      }
      count -= count < 0 ? 0 : n;
      byte[] chunk = new byte[n];
      System.arraycopy(buffer, 0, chunk, 0, n);
      if (pendingData != null) {
        onResponseData(pendingData, false);
      }
      pendingData = chunk;
      body.write(chunk);
      onTransfer(1, body.size(), total > 0 ? (int) (body.size() * 100 / total) : 0, chunk);
    }
  }

  /** A line up to LF, without its CR LF. The stream's end before any byte is an error. */
  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != '\n') {
      if (b < 0) {
        if (line.size() == 0) {
          throw new IOException("The connection closed before the reply ended.");
        }
        break;
      }
      line.write(b);
    }
    String text = line.toString(StandardCharsets.ISO_8859_1);
    return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
  }

  /* -------------------------------------------------------- */
  /* Events, fired while a request is sent */
  /* -------------------------------------------------------- */

  /** The connection is open. */
  public void onConnected(int statusCode, String description) {
  }

  /** The connection is closed. */
  public void onDisconnected(int statusCode, String description) {
  }

  /** The request failed; the error is thrown after this. */
  public void onError(int errorCode, String description) {
  }

  /** A reply header. */
  public void onHeader(String headerName, String headerValue) {
  }

  /** Direction 0: the request is about to be written; 1: the reply body is about to be read. */
  public void onStartTransfer(int direction) {
  }

  /** Direction 0: the request is written; 1: the reply is read. */
  public void onEndTransfer(int direction) {
  }

  /** The post data as it is sent. */
  public void onRequestData(int direction, byte[] data) {
  }

  /** A piece of the reply body; last is true for the final piece, after the trailer is read. */
  public void onResponseData(byte[] data, boolean last) {
  }

  /** Progress: bytes so far in the direction, and the percent done when the length is known. */
  public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data) {
  }

  public void onStatusMessage(String message) {
  }

  public void onCertificateCheck(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
  }

  public void onNamedData(String name, byte[] data) {
  }
}
