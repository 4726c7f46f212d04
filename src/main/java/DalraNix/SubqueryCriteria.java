package DalraNix;

/**
 * A comparison whose right side is a subquery, such as "AccountId IN (SELECT Id FROM Account)".
 */
class SubqueryCriteria extends ComparisonCriteria {
  public SubqueryCriteria(BooleanValue left, Operator operator, SubqueryValue right) {
    super(left, operator, right);
  }

  public Query getSubquery() {
    return ((SubqueryValue) getRight()).getQuery();
  }
}
