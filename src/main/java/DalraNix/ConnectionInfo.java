package DalraNix;

import java.util.Map;
import java.util.TreeMap;

/**
 * The properties of a connection, by name without regard to case.
 */
public class ConnectionInfo {
  private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public String get(String name) {
    return this.properties.get(name);
  }

  public void put(String name, String value) {
    this.properties.put(name, value);
  }

  public void remove(String name) {
    this.properties.remove(name);
  }
}
