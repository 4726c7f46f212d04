package DalraNix;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection a replication runs on: a provider connection with its properties, whose names
 * match without regard to case.
 */
class ApiConnection extends ProviderConnection {
  private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public String getProperty(String name) {
    return this.properties.get(name);
  }

  public void setProperty(String name, String value) {
    this.properties.put(name, value);
  }
}
