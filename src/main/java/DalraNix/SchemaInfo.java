package DalraNix;

/**
 * The schema of a table, known by the table's name, and the table with its columns.
 */
class SchemaInfo {
  private final String name;

  private final TableInfo table;

  /** The schema of a table known only by its name: its columns are not known. */
  public SchemaInfo(String name) {
    this(new TableInfo(name, null));
  }

  public SchemaInfo(TableInfo table) {
    this.name = table.getName();
    this.table = table;
  }

  public String getName() {
    return this.name;
  }

  public TableInfo getTable() {
    return this.table;
  }
}
