package DalraNix;

/**
 * A row of a status table: its columns and values, the table it came from and the query it is for.
 */
class StatusRow {
  private final ColumnInfo[] columns;
  public final Object[] values;
  private StatusTable statusTable;
  private SqlQuery query;

  public StatusRow(ColumnInfo[] columns, Object[] values) {
    this.columns = columns;
    this.values = values;
  }

  public void setStatusTable(StatusTable statusTable) {
    this.statusTable = statusTable;
  }

  public SqlQuery getQuery() {
    return this.query;
  }

  public void setQuery(SqlQuery query) {
    this.query = query;
  }
}
