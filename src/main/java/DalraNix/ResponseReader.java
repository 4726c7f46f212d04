package DalraNix;

import java.io.IOException;

/**
 * Reads the reply of an HTTP exchange as text, decoded in the reply's charset.
 */
public class ResponseReader {
  public String readString(HttpExchange exchange) throws ConnectorException {
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[4096];
    try (StreamReader reader = new StreamReader(exchange.getRequest(), new InputSource(exchange.getResponseStream()), null)) {
      int n;
      while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
        text.append(buffer, 0, n);
      }
    } catch (IOException e) {
      throw new ConnectorException(e.getMessage());
    }
    return text.toString();
  }
}
