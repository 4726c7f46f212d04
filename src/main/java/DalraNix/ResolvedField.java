package DalraNix;

/**
 * A field as an alias resolver resolved it: the entity it belongs to, the column as written in
 * SOQL and the field's own name in the entity's metadata.
 */
class ResolvedField {
  public final String tableName;
  public final String columnName;
  public final String fieldName;

  public ResolvedField(String tableName, String columnName, String fieldName) {
    this.tableName = tableName;
    this.columnName = columnName;
    this.fieldName = fieldName;
  }
}
