/*
 * Column expression that carries a column name as its value and reports itself as nullable, quoted
 * and binary, with binding and index adjustment passing values through unchanged.
 */
package DalraNix;

import java.sql.SQLException;

class SqliteTextColumn extends SqlColumnExpression {
  private String column = null;

  public SqliteTextColumn(String column) {
    this.column = column;
  }

  @Override
  public String getValue() {
    return this.column;
  }

  @Override
  public boolean isNullable() {
    return true;
  }

  @Override
  public boolean isQuoted() {
    return true;
  }

  @Override
  public boolean isBinary() {
    return true;
  }

  @Override
  public String getFormatPattern() {
    return "[%s]";
  }

  @Override
  public int adjustIndex(int bind) {
    return bind;
  }

  @Override
  public Object bindValue(Object value, int dbType) throws SQLException {
    return value;
  }

  /**
   * The column name is not used here: the table schema's name is quoted with the SQLite dialect
   * configured with this expression's options.
   */
  @Override
  public String formatValue(SchemaInfo tableSchema) throws Exception {
    SqlDialect dialect = SqlDialect.forName("Sqlite");
    dialect.setOptions(this.getOptions());
    return dialect.quoteIdentifier(tableSchema.getName());
  }

  @Override
  protected SqlColumnExpression copy() {
    return new SqliteTextColumn(this.column);
  }

  @Override
  public ExpressionOwner getOwner() {
    return null;
  }
}
