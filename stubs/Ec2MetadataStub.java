// Stand-in for the EC2 instance metadata service (http://169.254.169.254/latest/meta-data/), which
// can't be had here. It listens on loopback as the HTTP proxy that the JDK's proxy settings point a
// client at (http.proxyHost=127.0.0.1, http.proxyPort=its port) and answers only a GET of the
// instance-id path, with the id it was started with; everything else, and every request when it
// was started without an id (a machine that is not on EC2), gets 404 Not Found.
// Start: java -cp target/classes DalraNix.Ec2MetadataStub PORT [INSTANCE_ID]
package DalraNix;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * The metadata service as a loopback HTTP proxy that knows one instance id.
 */
class Ec2MetadataStub implements Closeable {
  static final String INSTANCE_ID_PATH = "/latest/meta-data/instance-id";

  private final ServerSocket server;
  private final String instanceId;

  /**
   * @param port the loopback port, 0 for a free one
   * @param instanceId the id to answer, or null to answer as off EC2
   */
  public Ec2MetadataStub(int port, String instanceId) throws IOException {
    this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.instanceId = instanceId;
  }

  public int getPort() {
    return this.server.getLocalPort();
  }

  /** Serves on a background thread. */
  public Ec2MetadataStub start() {
    Thread thread = new Thread(this::serve, "ec2-metadata-stub");
    thread.setDaemon(true);
    thread.start();
    return this;
  }

  /** Answers requests, one connection at a time, until closed. */
  public void serve() {
    while (!this.server.isClosed()) {
      try (Socket client = this.server.accept()) {
        answer(client.getInputStream(), client.getOutputStream());
      } catch (IOException ex) {
        // a failed exchange, or the stand-in closing
      }
    }
  }

  private void answer(InputStream in, OutputStream out) throws IOException {
    String[] requestLine = readLine(in).split(" ");
    while (!readLine(in).isEmpty()) {
      // the headers say nothing the answer depends on
    }
    // Through a proxy the request line holds the absolute URL; its path is what is asked for.
    String path = "";
    try {
      path = requestLine.length > 1 ? new URI(requestLine[1]).getPath() : "";
    } catch (URISyntaxException ex) {
      // not a path: not found
    }
    boolean found = requestLine[0].equals("GET") && INSTANCE_ID_PATH.equals(path)
        && this.instanceId != null && !this.instanceId.isEmpty();
    byte[] body = (found ? this.instanceId : "Not Found").getBytes(StandardCharsets.UTF_8);
    String head = (found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\n"
        + "Content-Type: text/plain\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    out.write(body);
    out.flush();
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != '\n') {
      if (b < 0) {
        throw new IOException("The request ended early.");
      }
      if (b != '\r') {
        line.write(b);
      }
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }

  @Override
  public void close() throws IOException {
    this.server.close();
  }

  /** args: the port, and the instance id (leave it out to answer as off EC2). */
  public static void main(String[] args) throws IOException {
    Ec2MetadataStub stub = new Ec2MetadataStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
    System.out.println("EC2 metadata stand-in on 127.0.0.1:" + stub.getPort());
    stub.serve();
  }
}
