package DalraNix;

/**
 * A table: its name and its columns.
 */
class TableInfo {
  private final String name;
  private final ColumnInfo[] columns;

  public TableInfo(String name, ColumnInfo[] columns) {
    this.name = name;
    this.columns = columns;
  }

  public String getName() {
    return this.name;
  }

  public ColumnInfo[] getColumns() {
    return this.columns;
  }
}
