/*
 * Holds a query's parameters and columns; the getters return the very arrays the constructor took,
 * not copies.
 */
package DalraNix;

/**
 * The parameters and columns of a query.
 */
class QueryInfo {
  private final QueryParameter[] parameters;
  private final ColumnInfo[] columns;

  public QueryInfo(QueryParameter[] parameters, ColumnInfo[] columns) {
    this.parameters = parameters;
    this.columns = columns;
  }

  public QueryParameter[] getParameters() {
    return this.parameters;
  }

  public ColumnInfo[] getColumns() {
    return this.columns;
  }
}
