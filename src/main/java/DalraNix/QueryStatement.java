package DalraNix;

/**
 * A statement made from a query.
 */
class QueryStatement {
  private final SqlQuery query;

  public QueryStatement(SqlQuery query) {
    this.query = query;
  }

  public SqlQuery getQuery() {
    return this.query;
  }
}
