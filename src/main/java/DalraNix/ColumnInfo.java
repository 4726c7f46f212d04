/*
 * Holds one column's description, set once in the constructor and never changed afterwards. Only
 * the table name, column name, data type, size and default value are read back.
 * ConnectionUtil.findField matches columns by name and turns the matched column's default value
 * into a LiteralValue.
 */
package DalraNix;

/**
 * Describes one column: where it comes from, its java.sql.Types code, its size and its flags.
 */
class ColumnInfo {
  private final int ordinal;
  private final String catalog;
  private final String schema;
  private final String tableName;
  private final String baseTableName;
  private final String columnName;
  private final String alias;
  private final int dataType;
  private final int columnSize;
  private final int precision;
  private final int scale;
  private final boolean key;
  private final boolean autoIncrement;
  private final boolean readOnly;
  private final boolean nullable;
  private final boolean updatable;
  private final boolean unique;
  private final boolean hidden;
  private final Object defaultValue;
  private final String description;
  private final Object tag;

  /**
   * Each argument is stored unchanged, in declaration order, with no checks, so null strings and a
   * null default pass through as given.
   */
  public ColumnInfo(int ordinal, String catalog, String schema, String tableName,
      String baseTableName, String columnName, String alias, int dataType, int columnSize,
      int precision, int scale, boolean key, boolean autoIncrement, boolean readOnly,
      boolean nullable, boolean updatable, boolean unique, boolean hidden, Object defaultValue,
      String description, Object tag) {
    this.ordinal = ordinal;
    this.catalog = catalog;
    this.schema = schema;
    this.tableName = tableName;
    this.baseTableName = baseTableName;
    this.columnName = columnName;
    this.alias = alias;
    this.dataType = dataType;
    this.columnSize = columnSize;
    this.precision = precision;
    this.scale = scale;
    this.key = key;
    this.autoIncrement = autoIncrement;
    this.readOnly = readOnly;
    this.nullable = nullable;
    this.updatable = updatable;
    this.unique = unique;
    this.hidden = hidden;
    this.defaultValue = defaultValue;
    this.description = description;
    this.tag = tag;
  }

  public String getTableName() {
    return this.tableName;
  }

  /**
   * ConnectionUtil.findField calls equalsIgnoreCase on this value, so a column searched there
   * needs a non-null name.
   */
  public String getColumnName() {
    return this.columnName;
  }

  public int getDataType() {
    return this.dataType;
  }

  public int getColumnSize() {
    return this.columnSize;
  }

  /**
   * May be null; findField wraps it in a LiteralValue, and that becomes the column's value.
   */
  public Object getDefaultValue() {
    return this.defaultValue;
  }
}
