// Stand-in for a trading partner's GISB receiver, which can't be had here (see the class comment).
package DalraNix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a trading partner's GISB EDM receiver, the HTTP server GisbSender posts to. It
 * takes the multipart/form-data POST on any path, reads its fields and answers with a receipt it
 * makes from them: request-status=ok* with a trans-id it assigns, or a bad request-status naming
 * the first of from, to and input-data that is missing or empty.
 *
 * Start it with: java -cp target/classes DalraNix.GisbReceiver PORT
 * It listens on 127.0.0.1:PORT (0 picks a free port, printed at start).
 */
public class GisbReceiver {
  private static final Pattern FIELD_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
  private final HttpServer server;
  private final AtomicLong nextTransId = new AtomicLong(1);

  public GisbReceiver(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::receive);
  }

  public static void main(String[] args) throws IOException {
    GisbReceiver receiver = new GisbReceiver(Integer.parseInt(args[0]));
    receiver.start();
    System.out.println("GISB receiver listening on 127.0.0.1:" + receiver.getPort());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private void receive(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    Map<String, String> fields = parseForm(contentType == null ? "" : contentType,
        new String(body, StandardCharsets.ISO_8859_1));

    String status = "ok";
    for (String required : new String[] { "from", "to", "input-data" }) {
      if (fields.getOrDefault(required, "").isEmpty()) {
        status = "EEDM101:missing-" + required;
        break;
      }
    }
    StringBuilder receipt = new StringBuilder();
    receipt.append("time-c=").append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).append("*\r\n");
    receipt.append("request-status=").append(status).append("*\r\n");
    receipt.append("server-id=").append(fields.getOrDefault("to", "")).append("*\r\n");
    if (status.equals("ok")) {
      receipt.append("trans-id=").append(String.format("%012d", nextTransId.getAndIncrement())).append("*\r\n");
    }

    byte[] reply = receipt.toString().getBytes(StandardCharsets.ISO_8859_1);
    exchange.getResponseHeaders().set("Content-Type", "text/plain");
    exchange.sendResponseHeaders(200, reply.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply);
    }
  }

  /** The form's fields by name, each value as ISO-8859-1 text of its bytes. */
  private static Map<String, String> parseForm(String contentType, String body) {
    Map<String, String> fields = new HashMap<>();
    int at = contentType.toLowerCase().indexOf("boundary=");
    if (!contentType.toLowerCase().startsWith("multipart/form-data") || at < 0) {
      return fields;
    }
    String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
    String[] parts = ("\r\n" + body).split("\r\n--" + Pattern.quote(boundary), -1);
    for (int i = 1; i < parts.length; i++) {
      String part = parts[i];
      int end = part.indexOf("\r\n\r\n");
      if (part.startsWith("--") || end < 0) {
        break;
      }
      // Header lines folded onto the next line are joined before the name is read.
      String headers = part.substring(0, end).replaceAll("\r\n[ \t]+", " ");
      for (String line : headers.split("\r\n")) {
        Matcher name = FIELD_NAME.matcher(line);
        if (line.toLowerCase().startsWith("content-disposition:") && name.find()) {
          fields.put(name.group(1), part.substring(end + 4));
        }
      }
    }
    return fields;
  }
}
