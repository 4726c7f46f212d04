package DalraNix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Makes the connections of the providers. A connection is a request parameter bag: the
 * connection's options, user, password and settings as values, its timeout in seconds
 * ("timeout"), the factory's paths ("producthome", and "tempdir" when there is one) and the
 * factory's logger as the object "logger".
 */
class SessionFactory {
  private final String productHome;
  private final String tempDir;
  private final Logger logger = new Logger(System.err);
  private final String version;

  /**
   * @param productHome the folder the product runs from
   * @param tempDir the folder for temporary files, or null for none
   */
  public SessionFactory(String productHome, String tempDir) {
    this.productHome = productHome;
    this.tempDir = tempDir;
    this.version = readVersion();
  }

  public RequestParams createConnection(ConnectionOptions options, String user, String password,
      ProviderSettings settings, int timeoutSeconds) {
    RequestParams connection = new RequestParams();
    for (Map.Entry<String, String> option : options.getOptions().entrySet()) {
      connection.addValue(option.getKey(), option.getValue());
    }
    if (user != null) {
      connection.addValue("user", user);
    }
    if (password != null) {
      connection.addValue("password", password);
    }
    if (settings != null) {
      for (String name : settings.stringPropertyNames()) {
        connection.addValue(name, settings.getProperty(name));
      }
    }
    connection.addValue("timeout", String.valueOf(timeoutSeconds));
    connection.addValue("producthome", this.productHome);
    if (this.tempDir != null) {
      connection.addValue("tempdir", this.tempDir);
    }
    connection.setObject("logger", this.logger);
    return connection;
  }

  public Logger getLogger() {
    return this.logger;
  }

  /**
   * The library's version, as the build wrote it in version.properties.
   */
  public String getVersion() {
    return this.version;
  }

  private static String readVersion() {
    Properties build = new Properties();
    try (InputStream in = SessionFactory.class.getResourceAsStream("version.properties")) {
      if (in != null) {
        build.load(in);
      }
    } catch (IOException ex) {
      // no version known
    }
    return build.getProperty("version", "");
  }
}
