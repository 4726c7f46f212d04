package DalraNix;

import java.util.Map;
import java.util.TreeMap;

/**
 * An entity definition with its properties (such as other:recordTypeId); property names match
 * without regard to case.
 */
class EntityInfo extends EntityDefinition {
  private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public EntityInfo(String name) {
    super(name);
  }

  /**
   * The property's value, or null when it is not set.
   */
  public String getProperty(String name) {
    return this.properties.get(name);
  }

  public void setProperty(String name, String value) {
    this.properties.put(name, value);
  }
}
