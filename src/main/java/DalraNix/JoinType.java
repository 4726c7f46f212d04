package DalraNix;

/**
 * The kind of a join.
 */
enum JoinType {
  INNER,
  LEFT
}
