package DalraNix;

/**
 * A comparison of two values, such as "Name = 'Acme'" or "Id IN ('a', 'b')".
 */
class ComparisonCriteria extends Criteria {
  private final BooleanValue left;
  private final Operator operator;
  private final BooleanValue right;

  public ComparisonCriteria(BooleanValue left, Operator operator, BooleanValue right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public BooleanValue getLeft() {
    return this.left;
  }

  public BooleanValue getRight() {
    return this.right;
  }

  public Operator getOperator() {
    return this.operator;
  }

  public String getOperatorText() {
    return this.operator.getText();
  }

  /**
   * The column compared: the left side's when it is a field, else the right side's, else null.
   */
  public String getFieldName() {
    if (this.left instanceof FieldValue) {
      return ((FieldValue) this.left).getColumnName();
    }
    if (this.right instanceof FieldValue) {
      return ((FieldValue) this.right).getColumnName();
    }
    return null;
  }
}
