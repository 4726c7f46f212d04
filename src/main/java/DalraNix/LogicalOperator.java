package DalraNix;

/**
 * The operator that joins the two sides of a LogicalCriteria.
 */
enum LogicalOperator {
  And,
  Or
}
