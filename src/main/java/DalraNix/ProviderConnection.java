package DalraNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A provider's connection: the names of its entities and a handle for each.
 */
class ProviderConnection {
  public final Metadata metadata = new Metadata();
  private final Map<String, EntityHandle> entityMap = new HashMap<String, EntityHandle>();

  public Map<String, EntityHandle> getEntityMap() {
    return this.entityMap;
  }

  /**
   * The connection's metadata: the entity names in the order they were registered.
   */
  static class Metadata {
    public final List<String> entityNames = new ArrayList<String>();
  }
}
