package DalraNix;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A column expression of a SQL statement: its value, how it is quoted, formatted and bound as a
 * parameter. Its options go to the dialect that formats it.
 */
abstract class SqlColumnExpression {
  private final Properties options = new Properties();

  public abstract Object getValue();

  public abstract boolean isNullable();

  public abstract boolean isQuoted();

  public abstract boolean isBinary();

  /**
   * The String.format pattern that the value is written with.
   */
  public abstract String getFormatPattern();

  /**
   * The position that a parameter given at a bind position takes.
   */
  public abstract int adjustIndex(int bind);

  public abstract Object bindValue(Object value, int dbType) throws SQLException;

  public abstract String formatValue(SchemaInfo tableSchema) throws Exception;

  protected abstract SqlColumnExpression copy();

  public abstract ExpressionOwner getOwner();

  public Properties getOptions() {
    return this.options;
  }
}
