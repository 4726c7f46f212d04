package DalraNix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options of a connection, given as a connection string of name=value pairs joined by ";".
 */
class ConnectionOptions {
  private final Map<String, String> options = new LinkedHashMap<String, String>();

  /**
   * @param connectionString "name=value;name=value", or null for no options
   */
  public ConnectionOptions(String connectionString) {
    if (connectionString != null) {
      for (String pair : connectionString.split(";")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          this.options.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
      }
    }
  }

  public Map<String, String> getOptions() {
    return this.options;
  }
}
