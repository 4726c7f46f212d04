package DalraNix;

/**
 * The direction in which keys are sorted.
 */
enum SortOrder {
  ASCENDING,
  DESCENDING
}
