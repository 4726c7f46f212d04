package DalraNix;

import java.util.Collection;

/**
 * A collection of values reached by their keys.
 */
interface KeyedCollection<K, V> {
  Collection<K> getKeys();

  Collection<V> values();
}
