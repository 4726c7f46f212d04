package DalraNix;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * This class is used as a map which is always ordered based on the key values.
 *
 * @param <K> type of the key recorded in the map
 * @param <V> type of the value recorded in the map
 */
class SortedKeyMap<K extends SortableKey, V> extends TreeMap<K, V> implements KeyedCollection<K,V>
{

    public SortedKeyMap(SortOrder sortOrder)
    {
        // Keys are ordered by their own compareWith under the given sort order, not by natural
        // ordering.
        super(new KeyComparator(sortOrder));
    }
    
    @Override
    public Collection<K> getKeys() {
    	// Returns the live key view, in sorted order.
    	return super.keySet();        
    }
    
    @Override
    public Collection<V> values() {
        return super.values();
    }

    //------------------------------------------------------------------------

    public static class KeyComparator<K extends SortableKey> implements Comparator
    {
        private SortOrder sortOrder;

        public KeyComparator(SortOrder sortOrder)
        {
            this.sortOrder = sortOrder;
        }
        
        @Override
		public int compare(Object first, Object second) {
			return compareKeys((K) first, (K) second);
		}
        
        public int compareKeys(K k1, K k2)
        {
            if (k1 == null)
            {
                if (k2 == null)
                    return 0;	// null == null
                // A null first key sorts before every value. Using MIN_VALUE+1 rather than
                // MIN_VALUE keeps the result safe to negate.
                return Integer.MIN_VALUE+1; // null < value
            }
            // A null second key with a non-null first key is left to compareWith to handle.
            return k1.compareWith(k2, sortOrder);
        }
    }
}
