package DalraNix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * One exchange of an HTTP request: the body is posted, the reply is read, and closing releases it.
 * What is sent and received goes to the request's log.
 */
public class HttpExchange {
  private final HttpRequest request;

  public HttpExchange(HttpRequest request) {
    this.request = request;
  }

  public HttpRequest getRequest() {
    return this.request;
  }

  /** Posts the body, encoded in the request's charset, and reads the reply. */
  public void post(String body) throws ConnectorException {
    try {
      this.request.setPostData(body.getBytes(Charset.forName(this.request.getCharset())));
      this.request.log("info", this.request.buildHeaderText("POST") + body);
      this.request.sendRequest("POST");
      this.request.log("info", this.request.getStatusLine());
    } catch (CodecException e) {
      throw new ConnectorException(e.getMessage());
    }
  }

  public InputStream getResponseStream() {
    return new ByteArrayInputStream(this.request.getResponseBody());
  }

  /** Releases the reply and the request's settings. */
  public void close() {
    this.request.resetClient();
  }
}
