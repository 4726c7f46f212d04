package DalraNix;

/**
 * A subquery used as a value; its value is the query.
 */
class SubqueryValue extends BooleanValue {
  private final Query query;

  public SubqueryValue(Query query) {
    this.query = query;
  }

  public Query getQuery() {
    return this.query;
  }

  @Override
  public ValueExpression getValue() {
    return new ValueExpression(this.query);
  }
}
