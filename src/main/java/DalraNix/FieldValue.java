package DalraNix;

/**
 * A value taken from the fields of an entity: a column, or a function over columns.
 */
abstract class FieldValue extends BooleanValue {
  private final EntityReference table;
  private final String columnName;

  protected FieldValue(EntityReference table, String columnName) {
    this.table = table;
    this.columnName = columnName;
  }

  /**
   * The entity the field is qualified with, or null.
   */
  public EntityReference getTable() {
    return this.table;
  }

  public String getTableName() {
    return this.table == null ? null : this.table.getName();
  }

  public String getColumnName() {
    return this.columnName;
  }
}
