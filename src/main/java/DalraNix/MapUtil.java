package DalraNix;

import java.util.Map;

/**
 * Helpers for maps.
 */
final class MapUtil {
  private MapUtil() {
  }

  /**
   * Puts a pair into a map that may hold no nulls, such as a Hashtable: a pair with a null key
   * or value is left out.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static void put(Map map, Object key, Object value) {
    if (key != null && value != null) {
      map.put(key, value);
    }
  }
}
