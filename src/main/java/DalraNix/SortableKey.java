package DalraNix;

/**
 * A key that callers hand in: it compares itself with another under a sort order.
 */
interface SortableKey {
  int compareWith(SortableKey other, SortOrder order);
}
