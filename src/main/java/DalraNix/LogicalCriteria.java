/*
 * Holds one AND/OR node of a criteria tree: two sub-criteria, which may themselves be
 * LogicalCriteria, and the operator joining them, all fixed at construction.
 */
package DalraNix;

/**
 * Two criteria joined by AND or OR.
 */
class LogicalCriteria extends Criteria {
  private final Criteria left;
  private final LogicalOperator operator;
  private final Criteria right;

  /**
   * The arguments are stored as given, with no null check.
   */
  public LogicalCriteria(Criteria left, LogicalOperator operator, Criteria right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public Criteria getLeft() {
    return this.left;
  }

  public LogicalOperator getOperator() {
    return this.operator;
  }

  public Criteria getRight() {
    return this.right;
  }
}
